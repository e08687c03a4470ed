package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to have the CWS API fetch the user's LinkedIn
 * profile again.
 */

public class RefreshUserRequest extends AbstractRequest {

    public RefreshUserRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public RefreshUserRequest() {
        // POST with no params. The session cookie names the user whose LinkedIn profile is fetched
        // again.
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.REFETCH_USER_URL).buildUpon().build(), null, true);
    }
}
