package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to get every event through the CWS API.
 */
public class GetEventsRequest extends AbstractRequest {

    public GetEventsRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetEventsRequest() {
        // No offset or limit is sent, unlike the attendees request. Cookies are on.
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.EVENTS_URL), null, true);
    }
}
