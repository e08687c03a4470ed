/*
 * Builds a POST to CHANNELS_URL, with cookies on, that sends one channel string under the channels
 * key. The other constructor passes all four request settings through unchanged.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to set the channels through the CWS API.
 */

public class SetChannelRequest extends AbstractRequest {

    private static final String KEY_CHANNELS = "channels";

    public SetChannelRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public SetChannelRequest(String channel) {
        super(IRequest.eHTTPMethod.POST, Uri.parse(NetworkUtil.CHANNELS_URL).buildUpon().build(), null, true);
        mParams = new ArrayList<NameValuePair>();
        // Only one channels entry is added, and its string is sent exactly as the caller gave it.
        mParams.add(new BasicNameValuePair(KEY_CHANNELS, channel));
    }

}
