/*
 * Builds a POST to SHARE_URL, with cookies on, that sends the message text together with a fixed
 * network value of linkedin. The other constructor passes a caller's method, URI, parameters and
 * cookie flag through unchanged.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to share a message to LinkedIn through the CWS
 * API.
 */

public class ShareToLIRequest extends AbstractRequest {
    private static final String KEY_MES = "message";
    private static final String KEY_NETWORK = "network";

    public ShareToLIRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public ShareToLIRequest(String message) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.SHARE_URL).buildUpon().build(), null, true);
        mParams = new ArrayList<NameValuePair>();
        // The network value is fixed, so every request built from a message string targets the
        // same network.
        mParams.add(new BasicNameValuePair(KEY_NETWORK, "linkedin"));
        mParams.add(new BasicNameValuePair(KEY_MES, message));
    }
}
