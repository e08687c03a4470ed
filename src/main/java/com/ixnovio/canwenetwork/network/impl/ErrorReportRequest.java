/*
 * Builds the POST that reports a failed request to the error url, with cookies on; the failed
 * request's id and the error text travel as two named params.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to report a failed request to the CWS API.
 */
public class ErrorReportRequest extends AbstractRequest {

    private static final String KEY_FAILED_REQUEST_ID = "failed_request_id";
    private static final String KEY_ERRORS = "errors";

    public ErrorReportRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public ErrorReportRequest(String requestId, String errorText) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.ERROR_URL).buildUpon().build(), null, true);
        // The list is made after the base constructor ran with null params, and holds
        // failed_request_id before errors; both strings are sent as given, even when null or
        // empty.
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_FAILED_REQUEST_ID, requestId));
        mParams.add(new BasicNameValuePair(KEY_ERRORS, errorText));
    }
}
