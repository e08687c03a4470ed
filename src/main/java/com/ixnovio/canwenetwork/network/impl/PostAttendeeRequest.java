package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to add the user to an event's attendees through
 * the CWS API.
 */
public class PostAttendeeRequest extends AbstractRequest {

    public PostAttendeeRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public PostAttendeeRequest(long eventId) {
        // Same address as GetEventAttendeesRequest, but POST with no params. The session cookie
        // says which user is added.
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.EVENT_URL + eventId + "/attendees/"), null, true);
    }
}
