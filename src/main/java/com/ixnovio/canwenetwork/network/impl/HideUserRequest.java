/*
 * Builds a POST to the hide url carrying the user's id as its one param, user_id, with cookies on.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to hide (block) a user through the CWS API.
 */
public class HideUserRequest extends AbstractRequest {

    private static final String KEY_USER_ID = "user_id";

    public HideUserRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public HideUserRequest(User user) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.HIDE_URL), null, true);
        mParams = new ArrayList<NameValuePair>();
        // Only the id is read from the user, as decimal text; a null user throws a
        // NullPointerException before the pair is added.
        mParams.add(new BasicNameValuePair(KEY_USER_ID, String.valueOf(user.getId())));
    }
}
