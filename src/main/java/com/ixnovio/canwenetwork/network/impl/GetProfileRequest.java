package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to get a user's profile through the CWS API. With
 * the last modified date of a stored copy, the server sends the profile only if it has changed.
 */
public class GetProfileRequest extends AbstractRequest {

    private static final String KEY_LAST_MODIFIED = "last_modified";

    public GetProfileRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetProfileRequest(long userId) {
        // For example, user 7 gives PROFILE_URL + "7". With no date sent, the server has nothing
        // to compare against.
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.PROFILE_URL + userId), null, true);
    }

    public GetProfileRequest(long userId, String lastModifiedDate) {
        // this() sets the method and address first. The list made here replaces the null params
        // the base got.
        this(userId);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_LAST_MODIFIED, lastModifiedDate));
    }
}
