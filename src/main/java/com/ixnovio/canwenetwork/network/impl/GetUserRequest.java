package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to get the signed in user through the CWS API.
 */
public class GetUserRequest extends AbstractRequest {

    public GetUserRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    /**
     * The user is read from the session cookie, so a GET with cookies carries no params.
     */
    public GetUserRequest() {
        // UpdateUserRequest sends its changes to this same USER_URL with PUT.
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.USER_URL).buildUpon().build(), null, true);
    }
}
