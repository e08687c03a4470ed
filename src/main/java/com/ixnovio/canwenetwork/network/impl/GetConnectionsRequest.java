package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to get the user's LinkedIn connections through the
 * CWS API.
 */

public class GetConnectionsRequest extends AbstractRequest {

    public GetConnectionsRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    /**
     * No user id is sent. Cookies are on, so the session decides whose connections come back.
     */
    public GetConnectionsRequest() {
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.CONNECTIONS_URL).buildUpon().build(), null, true);
    }
}
