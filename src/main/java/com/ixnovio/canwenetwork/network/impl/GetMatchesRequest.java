package com.ixnovio.canwenetwork.network.impl;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.NetworkUtil;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class extends the AbstractRequest class to get new matches near a location or an address
 * through the CWS API. The first request after the user was created goes to the matches url, the
 * later ones to the next matches url.
 */
public class GetMatchesRequest extends AbstractRequest {

    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_ADDRESS = "address";

    public GetMatchesRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    public GetMatchesRequest(Location location, Context context) {
        // A static helper picks the address because nothing can run before super(). The pick has a
        // side effect; see getMatchesUri.
        super(IRequest.eHTTPMethod.GET, getMatchesUri(context), null, true);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_LAT, String.valueOf(location.getLatitude())));
        mParams.add(new BasicNameValuePair(KEY_LNG, String.valueOf(location.getLongitude())));
    }

    public GetMatchesRequest(String address, Context context) {
        super(IRequest.eHTTPMethod.GET, getMatchesUri(context), null, true);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_ADDRESS, address));
    }

    /**
     * Each call uses up the first-request flag. Only the first request after the user was created
     * goes to MATCHES_URL; every later one goes to NEXT_MATCHES_URL.
     */
    private static Uri getMatchesUri(Context context) {
        SharedPrefsManager prefs = new SharedPrefsManager(context);
        if (prefs.getIsFirstMatchesRequest()) {
            // The flag is saved when the request is built, not when it succeeds. If that first
            // request fails, the next ones still go to NEXT_MATCHES_URL.
            prefs.saveFirstMatchesRequest();
            return Uri.parse(NetworkUtil.MATCHES_URL);
        }
        return Uri.parse(NetworkUtil.NEXT_MATCHES_URL);
    }
}
