package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to invite every LinkedIn connection that is not a
 * member yet through the CWS API.
 */

public class InviteAllLIRequest extends AbstractRequest {
    private static final String KEY_MES = "message";
    private static final String KEY_SUBJECT = "subject";

    public InviteAllLIRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    /**
     * Takes message then subject, but adds subject first. Swapping the arguments at a call site
     * would send each text under the other key.
     */
    public InviteAllLIRequest(String msg, String subject) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.LI_INVITE_ALL_URL).buildUpon().build(), null, true);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_SUBJECT, subject));
        mParams.add(new BasicNameValuePair(KEY_MES, msg));
    }
}
