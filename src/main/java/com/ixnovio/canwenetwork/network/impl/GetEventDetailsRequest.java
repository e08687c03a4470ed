package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to get one event through the CWS API. With the
 * last modified date of a stored copy, the server sends the event only if it has changed.
 */
public class GetEventDetailsRequest extends AbstractRequest {

    private static final String KEY_LAST_MODIFIED = "last_modified";

    public GetEventDetailsRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetEventDetailsRequest(long eventId) {
        // For example, event 42 gives EVENT_URL + "42". No date is sent, so the server has nothing
        // to compare against.
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.EVENT_URL + eventId), null, true);
    }

    public GetEventDetailsRequest(long eventId, String lastModified) {
        // this() sets the method and address first. The list made here then replaces the null
        // params the base got.
        this(eventId);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_LAST_MODIFIED, lastModified));
    }
}
