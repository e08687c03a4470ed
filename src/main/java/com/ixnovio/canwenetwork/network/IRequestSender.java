package com.ixnovio.canwenetwork.network;

import android.content.Context;

/**
 * Sends requests to the CWS API.
 */
public interface IRequestSender {

    /**
     * Queues the request and sends it when the ones before it are done.
     * 
     * @param request
     * @param handler
     *            May be null when the response is not needed
     * @param context
     */
    public void send(IRequest request, IRequestHandler handler, Context context);
}
