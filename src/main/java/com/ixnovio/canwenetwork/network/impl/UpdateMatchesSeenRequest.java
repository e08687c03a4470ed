/*
 * Builds a POST to MATCHES_SEEN_URL that carries a caller-supplied raw body instead of form
 * parameters, and logs that body at debug level first.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class can be used to post which matches have been seen
 */
public class UpdateMatchesSeenRequest extends AbstractRequest {

    public UpdateMatchesSeenRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public UpdateMatchesSeenRequest(String body) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.MATCHES_SEEN_URL).buildUpon().build(), null, true);
        Logger.debug("Message Body: " + body);
        // Parameters stay null here. If the request is sent through RequestSender, a new list is
        // created there to hold _request_id.
        setPostBody(body);
    }
}
