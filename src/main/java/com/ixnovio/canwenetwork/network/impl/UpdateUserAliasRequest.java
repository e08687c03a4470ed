/*
 * Builds a PUT to USER_URL that sets hide_name and hide_photo together. The other constructor
 * passes a caller's method, URI, parameters and cookie flag through unchanged.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to hide or show the user's name and photo through
 * the CWS API.
 */

public class UpdateUserAliasRequest extends AbstractRequest {
    private static final String KEY_HIDE_NAME = "hide_name";
    private static final String KEY_HIDE_PHOTO = "hide_photo";

    public UpdateUserAliasRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public UpdateUserAliasRequest(boolean alias) {
        super(IRequest.eHTTPMethod.PUT, Uri.parse(NetworkUtil.USER_URL).buildUpon().build(), null, true);
        mParams = new ArrayList<NameValuePair>();
        // One flag drives both parameters, so this constructor never hides the name without the
        // photo. String.valueOf turns true into "true" and false into "false".
        mParams.add(new BasicNameValuePair(KEY_HIDE_NAME, String.valueOf(alias)));
        mParams.add(new BasicNameValuePair(KEY_HIDE_PHOTO, String.valueOf(alias)));
    }
}
