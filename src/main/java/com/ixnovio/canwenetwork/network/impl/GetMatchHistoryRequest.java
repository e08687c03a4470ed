package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to get the matches the user has seen, with where
 * and when, through the CWS API.
 */
public class GetMatchHistoryRequest extends AbstractRequest {

    public GetMatchHistoryRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetMatchHistoryRequest() {
        // No params are sent. Cookies are on, so the session decides whose seen matches come back.
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.MATCHES_SEEN_URL), null, true);
    }
}
