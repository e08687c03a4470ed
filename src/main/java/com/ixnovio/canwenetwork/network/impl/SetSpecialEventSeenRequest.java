/*
 * Builds a PUT that marks one special event as received by sending received=true to that event's
 * own URL.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class to set special event seen
 */
public class SetSpecialEventSeenRequest extends AbstractRequest {
    private static final String KEY_RECEIVED = "received";

    public SetSpecialEventSeenRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public SetSpecialEventSeenRequest(long eventId) {
        // SPECIAL_EVENT_URL is used as a String.format pattern, and the id is substituted as text.
        // Event 42 yields the pattern with "42" filled in, and unlike the other requests the URI
        // is not passed through buildUpon.
        super(IRequest.eHTTPMethod.PUT, Uri.parse(String.format(NetworkUtil.SPECIAL_EVENT_URL, eventId + "")),
                null, true);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_RECEIVED, "true"));
    }
}
