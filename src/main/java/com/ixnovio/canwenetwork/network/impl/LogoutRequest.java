package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to end the session through the CWS API.
 */
public class LogoutRequest extends AbstractRequest {

    public LogoutRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    /**
     * A POST with cookies, so the server ends the session the cookie names.
     */
    public LogoutRequest() {
        // No params are sent, so cookies must stay on: the cookie alone tells the server which
        // session to end.
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.LOGOUT_URL).buildUpon().build(), null, true);
    }
}
