/*
 * Sends one request over HttpURLConnection and reports the outcome as a JSON object. doRequest
 * encodes the params as form text and places them in the body for POST and PUT or in the query
 * string otherwise, unless a raw JSON body was set. The connection takes its timeouts from
 * NetworkUtil's HTTP params, does not follow redirects, and carries the stored cookie when the
 * request uses cookies. Any exception leaves the returned object empty.
 */
package com.ixnovio.canwenetwork.network.impl;

import android.content.Context;
import android.net.Uri;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.NetworkUtil;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Base of every CWS request: holds the method, uri and params, and sends them over HTTP.
 */
public abstract class AbstractRequest implements IRequest {

    private static final String ENCODING = "UTF-8";
    private static final String KEY_STATUS_CODE = "StatusCode";
    private static final String KEY_RESPONSE = "Response";

    protected IRequest.eHTTPMethod mMethod;
    protected Uri mUri;
    protected ArrayList<NameValuePair> mParams;
    protected boolean mUseCookies;
    private String mRequestId;
    // a raw body sent instead of the form params; the params then travel in the query
    private String mPostBody;

    public AbstractRequest(IRequest.eHTTPMethod method, Uri uri, ArrayList<NameValuePair> params,
            boolean useCookies) {
        mMethod = method;
        mUri = uri;
        mParams = params;
        mUseCookies = useCookies;
    }

    @Override
    public IRequest.eHTTPMethod getMethod() {
        return mMethod;
    }

    @Override
    public Uri getUri() {
        return mUri;
    }

    @Override
    public void setUri(Uri uri) {
        mUri = uri;
    }

    @Override
    public List<NameValuePair> getParams() {
        return mParams;
    }

    @Override
    public void setParams(ArrayList<NameValuePair> params) {
        mParams = params;
    }

    @Override
    public String getRequestId() {
        return mRequestId;
    }

    @Override
    public void setRequestId(String requestId) {
        mRequestId = requestId;
    }

    /**
     * Sets a raw JSON body to send in place of the form params.
     * 
     * @param body
     */
    protected void setPostBody(String body) {
        mPostBody = body;
    }

    @Override
    public JSONObject doRequest(Context context) {
        JSONObject result = new JSONObject();
        HttpURLConnection connection = null;
        try {
            // Only POST and PUT carry a body; GET and DELETE always send their params in the query
            // string, and a raw body set on them is not sent.
            boolean hasBody = mMethod.equals(IRequest.eHTTPMethod.POST)
                    || mMethod.equals(IRequest.eHTTPMethod.PUT);
            String form = encodeParams();
            String url = mUri.toString();
            String body = null;

            // With a raw body set, the form params stay in form and so go into the query; for
            // example, a POST with body {"a":1} and params x=1 goes to url?x=1. Without one, the
            // form text moves into the body and form is emptied so it is not appended as well.
            if (hasBody && null != mPostBody) {
                body = mPostBody;
            } else if (hasBody) {
                body = form;
                form = "";
            }
            if (form.length() > 0) {
                // Joins with & when the uri already has a query; for example, .../events?page=2
                // with params q=a becomes .../events?page=2&q=a.
                url += (url.contains("?") ? "&" : "?") + form;
            }

            Logger.debug(mMethod + " " + url);
            connection = (HttpURLConnection) new URL(url).openConnection();
            HttpParams httpParams = NetworkUtil.getHttpParams();
            connection.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(httpParams));
            connection.setReadTimeout(HttpConnectionParams.getSoTimeout(httpParams));
            connection.setRequestMethod(mMethod.toString());
            // Redirects are not followed, so a 3xx answer comes back as its own status code and
            // body.
            connection.setInstanceFollowRedirects(false);

            if (mUseCookies) {
                // A null cookie means no Cookie header is sent.
                String cookie = new SharedPrefsManager(context).getCookie();
                if (null != cookie) {
                    connection.setRequestProperty("Cookie", cookie);
                }
            }

            if (null != body) {
                connection.setDoOutput(true);
                // The content type follows what is written: JSON for a raw body, form encoding for
                // the params text.
                connection.setRequestProperty("Content-Type", null != mPostBody ? "application/json"
                        : "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(ENCODING));
                out.close();
            }

            int status = connection.getResponseCode();
            // For 400 and above the body comes from the error stream, because getInputStream
            // throws for error statuses; getErrorStream may give null, which readAll turns into an
            // empty string.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

            // read the whole body first, so a broken answer leaves no StatusCode behind
            String response = readAll(in);
            result.put(KEY_STATUS_CODE, status);
            result.put(KEY_RESPONSE, response);
        } catch (Exception e) {
            // no StatusCode in the result, so the sender treats this as a timeout
            Logger.error("doRequest", e);
        } finally {
            if (null != connection) {
                // Disconnect runs on success and failure alike, so the connection is released even
                // when reading throws.
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Encodes the params as application/x-www-form-urlencoded text.
     */
    private String encodeParams() throws Exception {
        StringBuilder builder = new StringBuilder();
        if (null != mParams) {
            for (NameValuePair pair : mParams) {
                // Pairs are joined with &, and a null value is written as name= with nothing after
                // it; for example, (a, "x y") and (b, null) encode as a=x+y&b=.
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(pair.getName(), ENCODING)).append('=');
                if (null != pair.getValue()) {
                    builder.append(URLEncoder.encode(pair.getValue(), ENCODING));
                }
            }
        }
        return builder.toString();
    }

    private static String readAll(InputStream in) throws Exception {
        // A null stream, as getErrorStream can return, reads as an empty body.
        if (null == in) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        // The bytes are gathered whole and decoded once as UTF-8, so a multibyte character split
        // across two 4096-byte reads still decodes correctly.
        return out.toString(ENCODING);
    }
}
