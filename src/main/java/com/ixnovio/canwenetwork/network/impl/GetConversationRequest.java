package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to get every message between the user and another
 * user, oldest first, through the CWS API.
 */
public class GetConversationRequest extends AbstractRequest {

    public GetConversationRequest(IRequest.eHTTPMethod method, Uri uri,
            ArrayList<NameValuePair> params, boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetConversationRequest(String otherUserId) {
        // USER_MESSAGES_URL is a format string filled with the other user's id.
        // MarkMessagesReadRequest sends a PUT to this same address.
        super(IRequest.eHTTPMethod.GET, Uri.parse(String.format(NetworkUtil.USER_MESSAGES_URL,
                otherUserId)), null, true);
    }
}
