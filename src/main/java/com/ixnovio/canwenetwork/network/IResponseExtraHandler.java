package com.ixnovio.canwenetwork.network;

import org.json.JSONObject;

/**
 * Handles one extra that came along with a CWS response.
 */
public interface IResponseExtraHandler {

    /**
     * The extra is one JSON object from a CWS response's extras.
     */
    public void handleResponseExtra(JSONObject extra);
}
