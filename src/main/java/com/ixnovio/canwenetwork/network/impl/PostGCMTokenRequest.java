/*
 * Builds a POST to the devices url that registers a push registration id together with a device
 * identifier, with cookies on.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to register this device's push token through the
 * CWS API.
 */
public class PostGCMTokenRequest extends AbstractRequest {

    private static final String KEY_TOKEN = "token";
    private static final String KEY_DEVICE_IDENTIFIER = "device_identifier";

    /**
     * Leaves every part to the caller, so no token or device param is added.
     */
    public PostGCMTokenRequest(IRequest.eHTTPMethod method, Uri uri,
            ArrayList<NameValuePair> params, boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    /**
     * Both values are sent as given, token first and device_identifier second; neither is checked
     * for null or empty here.
     */
    public PostGCMTokenRequest(String registrationId, String deviceId) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.DEVICES_URL), null, true);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_TOKEN, registrationId));
        mParams.add(new BasicNameValuePair(KEY_DEVICE_IDENTIFIER, deviceId));
    }
}
