package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to get one page of a network group's people
 * through the CWS API.
 */

public class GetNetworkDetailsRequest extends AbstractRequest {
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_LIMIT = "limit";
    private static final String KEY_QUERY = "query";

    public GetNetworkDetailsRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    /**
     * The url is the group's full address as the networks answer gives it; an empty query browses
     * the whole group.
     */
    public GetNetworkDetailsRequest(String url, int offset, String query, int limit) {
        super(IRequest.eHTTPMethod.GET, Uri.parse(url).buildUpon().build(), null, true);
        mParams = new ArrayList<NameValuePair>();
        // Paged by offset and limit. For example, offset 20 with limit 20 asks for the people
        // after the first twenty.
        mParams.add(new BasicNameValuePair(KEY_OFFSET, String.valueOf(offset)));
        mParams.add(new BasicNameValuePair(KEY_LIMIT, String.valueOf(limit)));
        // The query is always sent, even when empty. GetThreadSummariesRequest, by contrast,
        // leaves an empty query out.
        mParams.add(new BasicNameValuePair(KEY_QUERY, query));
    }
}
