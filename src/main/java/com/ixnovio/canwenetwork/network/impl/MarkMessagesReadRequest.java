package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to mark every message another user sent to the
 * user as read through the CWS API.
 */
public class MarkMessagesReadRequest extends AbstractRequest {

    private static final String KEY_READ = "read";

    public MarkMessagesReadRequest(IRequest.eHTTPMethod method, Uri uri,
            ArrayList<NameValuePair> params, boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public MarkMessagesReadRequest(long otherUserId) {
        // This is the address GetConversationRequest reads, but with PUT. The long id is turned
        // into text to fill the format; for example, 42 becomes "42".
        super(IRequest.eHTTPMethod.PUT, Uri.parse(String.format(NetworkUtil.USER_MESSAGES_URL,
                otherUserId + "")), null, true);
        mParams = new ArrayList<NameValuePair>();
        // read is always "true"; this request never marks messages unread.
        mParams.add(new BasicNameValuePair(KEY_READ, "true"));
    }
}
