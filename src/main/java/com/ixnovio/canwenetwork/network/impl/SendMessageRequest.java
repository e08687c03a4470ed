/*
 * Builds a POST to MESSAGES_URL from a Message, sending its recipient id and text as the
 * recipient_id and text parameters. The other constructor passes a caller's method, URI,
 * parameters and cookie flag through unchanged.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.model.Message;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to send a message to another user through the
 * CWS API.
 */

public class SendMessageRequest extends AbstractRequest {

    private static final String KEY_RECIPIENT_ID = "recipient_id";
    private static final String KEY_TEXT = "text";

    public SendMessageRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public SendMessageRequest(Message message) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.MESSAGES_URL).buildUpon().build(), null,
                true);
        mParams = new ArrayList<NameValuePair>();
        // Concatenating with an empty string turns the recipient id into text, so an id of 17 is
        // sent as "17".
        mParams.add(new BasicNameValuePair(KEY_RECIPIENT_ID, message.getRecipientId() + ""));
        mParams.add(new BasicNameValuePair(KEY_TEXT, message.getText()));
    }

}
