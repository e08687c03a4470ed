/*
 * Builds a POST to FEEDBACK_URL, with cookies on, whose form parameters carry the subject, body,
 * build number, version number and device identifier, in that order. The other constructor passes
 * a caller's method, URI, parameters and cookie flag through unchanged. When the request goes
 * through RequestSender, a POST gets its _request_id appended to this same parameter list.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to send user feedback to the CWS API.
 */

public class SendFeedbackRequest extends AbstractRequest {
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_BODY = "body";
    private static final String KEY_BUILD_NUMBER = "build_number";
    private static final String KEY_VERSION_NUMBER = "version_number";
    private static final String KEY_DEVICE_ID = "device_identifier";

    /**
     * Passes every argument through as given, and adds no feedback fields.
     */
    public SendFeedbackRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public SendFeedbackRequest(String subject, String body, String buildNumber,
            String versionNumber, String deviceId) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.FEEDBACK_URL).buildUpon().build(), null, true);
        // This list replaces the null handed to super, and as an ArrayList it can still take the
        // _request_id that RequestSender appends before sending.
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_SUBJECT, subject));
        mParams.add(new BasicNameValuePair(KEY_BODY, body));
        mParams.add(new BasicNameValuePair(KEY_BUILD_NUMBER, buildNumber));
        mParams.add(new BasicNameValuePair(KEY_VERSION_NUMBER, versionNumber));
        mParams.add(new BasicNameValuePair(KEY_DEVICE_ID, deviceId));
    }

}
