package com.ixnovio.canwenetwork.network;

import android.content.Context;

import com.ixnovio.canwenetwork.network.impl.RequestSender;

import org.json.JSONObject;

/**
 * Receives the outcome of a request sent through an IRequestSender.
 */
public interface IRequestHandler {

    /**
     * AbstractRequestHandler starts services and screens from this context. Without it, its
     * failure callbacks do nothing but log.
     */
    public void setContext(Context context);

    /**
     * Called on the background thread with the data of a successful response.
     */
    public void consumeData(JSONObject data);

    /**
     * Called on the main thread after consumeData.
     */
    public void onComplete();

    public void onError(IRequest request);

    public void onTimeout();

    public void onNoInternet(IRequest request);

    public void onAuthError();

    public void onAuthErrorOauth(String oauthRedirectUrl, RequestSender.SendRequestTask retryTask);

    public void onAPIDeprecated();
}
