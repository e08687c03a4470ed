package com.ixnovio.canwenetwork.network;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * A single request to the CWS API.
 */
public interface IRequest {

    /**
     * The HTTP methods a request can be sent with
     */
    public enum eHTTPMethod {
        /**
         * The constant's name is sent as the HTTP method, so each one must spell the verb exactly.
         */
        GET, POST, PUT, DELETE
    }

    public eHTTPMethod getMethod();

    public Uri getUri();

    public void setUri(Uri uri);

    /**
     * May be null when the request has no params.
     */
    public List<NameValuePair> getParams();

    /**
     * Takes an ArrayList, though getParams hands back only a List.
     */
    public void setParams(ArrayList<NameValuePair> params);

    public String getRequestId();

    public void setRequestId(String requestId);

    /**
     * Sends the request and waits for the answer. Never returns null: the result holds
     * "StatusCode" and "Response" when the server answered, and neither when it did not.
     * 
     * @param context
     * @return The status code and the body of the response
     */
    public JSONObject doRequest(Context context);
}
