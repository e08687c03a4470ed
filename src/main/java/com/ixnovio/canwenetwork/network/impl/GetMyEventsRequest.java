package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to get the events the user attends through the
 * CWS API.
 */
public class GetMyEventsRequest extends AbstractRequest {

    public GetMyEventsRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetMyEventsRequest() {
        // No params are sent. Cookies are on, so the session decides whose events come back.
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.MY_EVENTS_URL), null, true);
    }
}
