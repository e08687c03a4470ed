/*
 * Builds a POST carrying recipient_id, subject and message, with cookies on. The liConnect flag
 * picks LI_CONNECT_URL when true and LI_MESSAGES_URL when false, and both URLs get the same
 * parameters.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendLIMessageRequest extends AbstractRequest {
    private static final String KEY_MES = "message";
    private static final String KEY_SUBJECT = "subject";
    private static final String KEY_RECIPIENT_ID = "recipient_id";

    /**
     * Converts the Long id with toString before delegating, so a null id throws
     * NullPointerException here. For example, 42L becomes "42".
     */
    public SendLIMessageRequest(boolean liConnect, Long id, String msg, String subject) {
        this(liConnect, id.toString(), msg, subject);
    }

    public SendLIMessageRequest(boolean liConnect, String id, String msg, String subject) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(
                liConnect ? NetworkUtil.LI_CONNECT_URL : NetworkUtil.LI_MESSAGES_URL)
                .buildUpon().build(), null, true);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_RECIPIENT_ID, id));
        mParams.add(new BasicNameValuePair(KEY_SUBJECT, subject));
        mParams.add(new BasicNameValuePair(KEY_MES, msg));
    }
}
