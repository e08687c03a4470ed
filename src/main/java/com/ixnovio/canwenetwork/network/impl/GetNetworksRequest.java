package com.ixnovio.canwenetwork.network.impl;

import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * This class extends the AbstractRequest class to get the groups of the user's LinkedIn network
 * through the CWS API.
 */

public class GetNetworksRequest extends AbstractRequest {

    public GetNetworksRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetNetworksRequest() {
        // No params are sent; the session cookie picks the user. Each group's address in the
        // answer is what GetNetworkDetailsRequest takes as its url.
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.NETWORKS_URL).buildUpon().build(), null, true);
    }
}
