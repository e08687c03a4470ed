package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to get a page of the user's message threads,
 * newest first, through the CWS API. A non-empty query filters them.
 */
public class GetThreadSummariesRequest extends AbstractRequest {

    private static final String KEY_LIMIT = "limit";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_QUERY = "query";

    public GetThreadSummariesRequest(IRequest.eHTTPMethod method, Uri uri,
            ArrayList<NameValuePair> params, boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    /**
     * Arguments run limit then offset, the reverse of the other paged requests. A swapped call
     * still compiles.
     */
    public GetThreadSummariesRequest(int limit, int offset, String query) {
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.THREAD_SUMMARY_URL), null, true);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_LIMIT, limit + ""));
        mParams.add(new BasicNameValuePair(KEY_OFFSET, offset + ""));
        // A null or empty query is left out, so the server gets no filter. The notifications panel
        // passes "" to list every thread.
        if (null != query && query.length() > 0) {
            mParams.add(new BasicNameValuePair(KEY_QUERY, query));
        }
    }
}
