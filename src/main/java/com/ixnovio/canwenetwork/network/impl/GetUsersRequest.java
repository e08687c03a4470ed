/*
 * Builds a paged GET to the users url, searched either by a location's latitude and longitude or
 * by an address. Both public search constructors first chain to the private one, which creates the
 * params list with offset and limit. Each then appends its own keys, so the list reads offset,
 * limit, then lat and lng, or address.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.location.Location;
import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to get a page of the users nearest a location or
 * an address through the CWS API.
 */
public class GetUsersRequest extends AbstractRequest {

    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_OFFSET = "offset";
    private static final String KEY_LIMIT = "limit";

    public GetUsersRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetUsersRequest(Location location, int offset, int limit) {
        this(offset, limit);
        // String.valueOf gives the decimal text of each double; a null location throws a
        // NullPointerException here.
        mParams.add(new BasicNameValuePair(KEY_LAT, String.valueOf(location.getLatitude())));
        mParams.add(new BasicNameValuePair(KEY_LNG, String.valueOf(location.getLongitude())));
    }

    public GetUsersRequest(String address, int offset, int limit) {
        this(offset, limit);
        mParams.add(new BasicNameValuePair(KEY_ADDRESS, address));
    }

    /**
     * Only the two constructors above call it; for offset 20 and limit 10 it leaves offset=20 and
     * limit=10 in the list for them to extend.
     */
    private GetUsersRequest(int offset, int limit) {
        super(IRequest.eHTTPMethod.GET, Uri.parse(NetworkUtil.USERS_URL), null, true);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_OFFSET, String.valueOf(offset)));
        mParams.add(new BasicNameValuePair(KEY_LIMIT, String.valueOf(limit)));
    }
}
