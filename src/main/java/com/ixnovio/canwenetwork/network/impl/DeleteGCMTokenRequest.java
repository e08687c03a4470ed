package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to drop a device's push token through the CWS API.
 */
public class DeleteGCMTokenRequest extends AbstractRequest {

    public DeleteGCMTokenRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    /**
     * The device id is appended to the devices URL, and the request is a DELETE with cookies.
     */
    public DeleteGCMTokenRequest(String deviceId) {
        // deviceId goes into the path unencoded, so it must hold only characters allowed in a path
        // segment. With no params, nothing else is sent.
        super(IRequest.eHTTPMethod.DELETE, Uri.parse(NetworkUtil.DEVICES_URL + deviceId), null, true);
    }
}
