package com.ixnovio.canwenetwork.network.impl;

import com.ixnovio.canwenetwork.utils.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The envelope every CWS response comes in: the data, the error strings and the extras.
 */
public class CWSNetworkResponse {

    private static final String KEY_DATA = "data";
    private static final String KEY_ERRORS = "errors";
    private static final String KEY_EXTRAS = "extras";

    private JSONObject mData;
    private JSONArray mErrors;
    private JSONArray mExtras;

    /**
     * Reads a response body.
     * 
     * @param body
     * @return The response, or null when the body is empty or not a JSON object
     */
    public static CWSNetworkResponse inflate(String body) {
        CWSNetworkResponse response = null;
        try {
            // A blank or null body gives null without logging. A body that is not a JSON object is
            // logged and also gives null.
            if (null != body && body.trim().length() > 0) {
                JSONObject object = new JSONObject(body);
                response = new CWSNetworkResponse();
                // The opt getters turn a missing or wrongly typed key into null, so each getter
                // below may return null even for a valid response.
                response.mData = object.optJSONObject(KEY_DATA);
                response.mErrors = object.optJSONArray(KEY_ERRORS);
                response.mExtras = object.optJSONArray(KEY_EXTRAS);
            }
        } catch (Exception e) {
            Logger.error("inflate", e);
        }
        return response;
    }

    public JSONObject getData() {
        return mData;
    }

    public JSONArray getErrors() {
        return mErrors;
    }

    public JSONArray getExtras() {
        return mExtras;
    }
}
