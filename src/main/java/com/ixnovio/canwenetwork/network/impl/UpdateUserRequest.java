package com.ixnovio.canwenetwork.network.impl;

import android.location.Location;
import android.net.Uri;

import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.model.Field;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class extends the AbstractRequest class to update the user through the CWS API: either the
 * profile (blurb and what is shown of it) or the user's last known location.
 */

public class UpdateUserRequest extends AbstractRequest {
    private static final String KEY_BLURB = "blurb";
    private static final String KEY_FIELDS = "fields";
    private static final String KEY_RECS_VISIBILITY = "recommendations_visibility";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_TOWN = "town";
    private static final String KEY_STATE = "state";

    public UpdateUserRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        super(method, uri, params, useCookies);
    }

    /**
     * Sends the blurb, each field's visibility (as a JSON array of label, value and visibility)
     * and the recommendations' visibility.
     */
    public UpdateUserRequest(CurrentUser user) {
        super(IRequest.eHTTPMethod.PUT, Uri.parse(NetworkUtil.USER_URL).buildUpon().build(), null, true);
        JSONArray fields = new JSONArray();
        // A failure here is only logged, and the request is still built. fields keeps what was
        // added before the failure, so one bad field drops itself and every field after it.
        try {
            for (Field field : user.getFields()) {
                // Each field becomes one object with label, value and visibility keys.
                fields.put(new JSONObject().put("label", field.getLabel()).put("value", field.getValue())
                        .put("visibility", field.getVisibility()));
            }
        } catch (Exception e) {
            Logger.error("UpdateUserRequest", e);
        }
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_BLURB, user.getBlurb()));
        // The whole array goes as its JSON text in a single param. With no fields it is "[]".
        mParams.add(new BasicNameValuePair(KEY_FIELDS, fields.toString()));
        // This is outside the try, so a failure reading the recommendations throws from the
        // constructor.
        mParams.add(new BasicNameValuePair(KEY_RECS_VISIBILITY,
                String.valueOf(user.getRecommendations().getVisibility())));
    }

    /**
     * Town and state come from reverse geocoding and may be null; they are then sent empty.
     */
    public UpdateUserRequest(Location location, String town, String state) {
        // Same method and address as the profile form, but only location params are sent. The two
        // forms share no keys.
        super(IRequest.eHTTPMethod.PUT, Uri.parse(NetworkUtil.USER_URL).buildUpon().build(), null, true);
        mParams = new ArrayList<NameValuePair>();
        mParams.add(new BasicNameValuePair(KEY_LAT, String.valueOf(location.getLatitude())));
        mParams.add(new BasicNameValuePair(KEY_LNG, String.valueOf(location.getLongitude())));
        mParams.add(new BasicNameValuePair(KEY_TOWN, town));
        mParams.add(new BasicNameValuePair(KEY_STATE, state));
    }
}
