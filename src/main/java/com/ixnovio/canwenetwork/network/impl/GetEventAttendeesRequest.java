package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to get a page of an event's attendees, the user
 * left out, through the CWS API.
 */
public class GetEventAttendeesRequest extends AbstractRequest {

    private static final String KEY_OFFSET = "offset";
    private static final String KEY_LIMIT = "limit";

    public GetEventAttendeesRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetEventAttendeesRequest(long eventId, int offset, int limit) {
        // The address is EVENT_URL, then the id, then "/attendees/". For example, event 42 gives
        // EVENT_URL + "42/attendees/", the address PostAttendeeRequest posts to.
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.EVENT_URL + eventId + "/attendees/"), null, true);
        // Offset and limit are sent as given, with no bounds check.
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_OFFSET, String.valueOf(offset)));
        mParams.add(new BasicNameValuePair(KEY_LIMIT, String.valueOf(limit)));
    }
}
