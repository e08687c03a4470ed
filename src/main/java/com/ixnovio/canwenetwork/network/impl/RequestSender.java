package com.ixnovio.canwenetwork.network.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;

import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.network.IRequestSender;
import com.ixnovio.canwenetwork.network.IResponseExtraHandler;
import com.ixnovio.canwenetwork.utils.Logger;
import com.ixnovio.canwenetwork.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * This class queues CWS requests and sends them asyncronously, one at a time
 */
public class RequestSender implements IRequestSender {
    /**
     * The request and handler queues are kept in step: index n of one pairs with index n of the
     * other, so every add and poll must touch both.
     */
    private Queue<IRequestHandler> mHandlerQueue = new LinkedList<IRequestHandler>();
    private Queue<IRequest> mRequestQueue = new LinkedList<IRequest>();
    /**
     * Counts failed attempts of the request at the head of the queue; it is reset to 0 whenever
     * the head moves on or an error report starts.
     */
    private int mNumRetries = 0;
    // max number of times to retry a request when a time out occurs
    // 3 results in a max of 4 overall requests be sent
    private static final int MAX_RETRIES = 3;
    /**
     * Parallel to mErrorMessages: each failed request id and its error text are added and removed
     * together, so both lists always have the same length.
     */
    private ArrayList<String> mErrorRequestIds = new ArrayList<String>();
    private ArrayList<String> mErrorMessages = new ArrayList<String>();

    public static final String NO_CONNECTIVITY_INTENT = "com.ixnovio.canwenetwork.no_connectivity";

    private BackoffManager mBackoffManager = new BackoffManager();
    private Context mContext;

    public RequestSender() {
        super();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ixnovio.canwenetwork.network.IRequestSender#send(com.ixnovio.
     * canwenetwork.network.IRequest, com.ixnovio.canwenetwork.network.IRequestHandler,
     * android.content.Context)
     */
    @Override
    public void send(IRequest request, IRequestHandler handler, Context context) {
        try {
            mContext = context;
            // add the request to the queue
            mRequestQueue.add(request);

            // add the handler to the queue
            mHandlerQueue.add(handler);

            if (handler != null) {
                // set the context for the handler
                handler.setContext(context);
            }

            // if we added one item, then the queue was empty
            if (mRequestQueue.size() == 1) {
                Logger.debug("queue was empty so sending first request");
                // send this single request
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    // Below API 11 execute() is used; from 11 on the thread pool executor is
                    // chosen explicitly.
                    new SendRequestTask(mRequestQueue.peek(), mHandlerQueue.peek()).execute();
                } else {
                    new SendRequestTask(mRequestQueue.peek(), mHandlerQueue.peek())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (Exception error) {
            Logger.error("send", error);
        }
    }

    /**
     * Invokes the appropriate handlers method based on the http response type
     * 
     * @param handler
     *            The handler to communicate back to
     * @param statusType
     *            The status type of the response
     */
    private void respondToHandler(IRequestHandler handler, eStatusType statusType, JSONObject object,
            IRequest request) {
        if (null != handler) {
            try {
                switch (statusType) {
                    case API_DEPRECATION:
                        handler.onAPIDeprecated();
                        break;
                    case AUTH_ERROR:
                        handler.onAuthError();
                        break;
                    case AUTH_ERROR_OAUTH:
                        // Throws if the result has no "Response" string; the catch below then logs
                        // it and no handler method is called.
                        CWSNetworkResponse response = CWSNetworkResponse.inflate(object
                                .getString("Response"));
                        handler.onAuthErrorOauth(
                                response.getData().optString("oauth_redirect_url"),
                                new SendRequestTask(request, handler));
                        break;
                    case ERROR:
                        handler.onError(request);
                        break;
                    case TIMEOUT:
                        // After three retries mNumRetries is 3 here, so the fourth timeout is
                        // reported as an error instead of a timeout.
                        if (mNumRetries == MAX_RETRIES)
                            handler.onError(request);
                        else handler.onTimeout();
                        break;
                    case SUCCESS:
                        handler.onComplete();
                        break;
                }

            } catch (Exception error) {
                Logger.error("respondToHandler", error);
            }
        }
    }

    private void handleFailure(eStatusType statusType, IRequestHandler handler, IRequest request,
            JSONObject object) {
        try {
            // Counted before the retry check, so attempts 1 to 3 retry and the fourth failure
            // moves on: one request plus three retries is four sends at most.
            mNumRetries += 1;

            // increase the backoff time to wait between the next request
            mBackoffManager.increaseBackoff();

            // we do NOT want to report an ERROR on a failure on error report
            if (!request.getUri().toString().contains(NetworkUtil.ERROR_URL)) {
                CWSNetworkResponse response = CWSNetworkResponse.inflate(object
                        .optString("Response"));

                // add the request id to the list so we can report
                mErrorRequestIds.add(request.getRequestId());
                mErrorMessages.add((null != response && null != response.getErrors() ? response
                        .getErrors().toString() : ""));

                // Only timeouts are retried; an ERROR status is recorded and the queue moves on. A
                // retry keeps the same head, so the queues are not polled here.
                if (statusType.equals(eStatusType.TIMEOUT) && mNumRetries <= MAX_RETRIES) {
                    Logger.debug("Request failed to send, trying again. Attempt " + mNumRetries
                            + " out of " + MAX_RETRIES);

                    // retry the request if we should
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        // The retry task is started directly; doInBackground waits the increased
                        // backoff before sending it again.
                        new SendRequestTask(request, handler).execute();
                    } else {
                        new SendRequestTask(request, handler)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                } else if (mayAdvanceQueue(request)) {
                    resetAndSendNextRequest();
                }
            } else if (mayAdvanceQueue(request)) {
                resetAndSendNextRequest();
            }
        } catch (Exception error) {
            Logger.error("handleFailure", error);
        }
    }

    /**
     * Whether the end of this request's task may advance the queue: a task sent outside the queue
     * (an error report, a retry after sign in) leaves a busy queue to the request at its head.
     */
    private boolean mayAdvanceQueue(IRequest request) {
        return mRequestQueue.isEmpty() || mRequestQueue.peek() == request;
    }

    /**
     * Also reached for AUTH_ERROR, AUTH_ERROR_OAUTH and API_DEPRECATION, since only ERROR and
     * TIMEOUT count as failures, so backoff drops and the queue advances for those too.
     */
    private void handleSuccess() {
        try {
            // decrease the backoff value only if the previous request was a success
            mBackoffManager.decreaseBackoff();

            // remove the already handled items from the queue
            mRequestQueue.poll();
            mHandlerQueue.poll();

            // if there are more requests, send them
            if (!mRequestQueue.isEmpty()) {
                // reset the retry attempts back to 0
                mNumRetries = 0;
                Logger.debug("more items in the queue so make another request");

                // send the next item in the queue
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    new SendRequestTask(mRequestQueue.peek(), mHandlerQueue.peek()).execute();
                } else {
                    new SendRequestTask(mRequestQueue.peek(), mHandlerQueue.peek())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                Logger.debug("no more items in the queue, sending any error reports");
                // send any failures that have occurred
                if (mErrorRequestIds.size() > 0) {
                    // reset the retry attempts back to 0
                    mNumRetries = 0;
                    // send the first item in the list and remove it
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        new SendRequestTask(new ErrorReportRequest(mErrorRequestIds.remove(0),
                                mErrorMessages.remove(0)), null).execute();
                    } else {
                        new SendRequestTask(new ErrorReportRequest(mErrorRequestIds.remove(0),
                                mErrorMessages.remove(0)), null)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        } catch (Exception error) {
            Logger.error("handleSuccess", error);
        }
    }

    /**
     * Drops the head pair and starts the next one; no error reports are sent from this path.
     */
    private void resetAndSendNextRequest() {
        // reset the retry attempts back to 0
        mNumRetries = 0;

        // remove the already handled items from the queue
        mRequestQueue.poll();
        mHandlerQueue.poll();

        // there are more requests, send them
        if (mRequestQueue.size() > 0) {
            // send the next item in the queue
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                new SendRequestTask(mRequestQueue.peek(), mHandlerQueue.peek()).execute();
            } else {
                new SendRequestTask(mRequestQueue.peek(), mHandlerQueue.peek())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Gets the status type from the response
     * 
     * @return The eStatusType
     */
    private eStatusType getResponseStatusType(JSONObject result) {
        // Stays null if parsing throws, so callers that call methods on the result will throw and
        // fall into their own catch.
        eStatusType returnType = null;
        try {

            // A result with no StatusCode is treated as a timeout, so it goes into the retry path.
            if (!result.has("StatusCode")) {
                returnType = eStatusType.TIMEOUT;
            } else if (result.optInt("StatusCode") >= 200 && result.optInt("StatusCode") < 300) {
                // if the status code is between 200 and 300, everything went smooth
                returnType = eStatusType.SUCCESS;
            } else if (result.optInt("StatusCode") == 401) {
                returnType = eStatusType.AUTH_ERROR;

                CWSNetworkResponse response = CWSNetworkResponse.inflate(result
                        .getString("Response"));
                // A 401 becomes AUTH_ERROR_OAUTH only when the first error string is exactly
                // "oauth_error".
                if (null != response.getErrors() && response.getErrors().length() > 0
                        && response.getErrors().getString(0).equals("oauth_error")) {
                    returnType = eStatusType.AUTH_ERROR_OAUTH;
                }
            } else if (result.optInt("StatusCode") == 418) {
                returnType = eStatusType.API_DEPRECATION;
            } else {
                returnType = eStatusType.ERROR;
            }
        } catch (Exception error) {
            Logger.error("", error);
        }
        return returnType;
    }

    /**
     * The status types a response can return
     */
    private enum eStatusType {
        SUCCESS, AUTH_ERROR, AUTH_ERROR_OAUTH, API_DEPRECATION, ERROR, TIMEOUT
    }

    /**
     * A task to send all CWS requests asyncronously
     */
    public class SendRequestTask extends AsyncTask<Void, Void, Void> {
        // the request to send
        private IRequest mRequest;
        // the handler never changes, just set it when the task is constructed
        private IRequestHandler mHandler;
        // the result returned from the request
        private JSONObject mResult;

        public SendRequestTask(IRequest _request, IRequestHandler _handler) {
            mRequest = _request;
            mHandler = _handler;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // check for connectivity
                ConnectivityManager conManager = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // Without a connected active network the task is cancelled before doInBackground
                // sleeps or sends, and the queue is advanced here, if this task's request heads
                // it, since onPostExecute will not run.
                if (conManager.getActiveNetworkInfo() == null
                        || !conManager.getActiveNetworkInfo().isConnected()) {
                    // immediately cancel
                    cancel(true);

                    // tell the handler that there is no connection
                    if (null != mHandler) {
                        mHandler.onNoInternet(mRequest);
                    }

                    if (!mayAdvanceQueue(mRequest)) {
                        return;
                    }

                    // remove the already handled items from the queue
                    mRequestQueue.poll();
                    mHandlerQueue.poll();

                    // there are more requests, send them
                    if (!mRequestQueue.isEmpty()) {
                        // reset the retry attempts back to 0
                        mNumRetries = 0;
                        Logger.debug("more items in the queue so make another request");

                        // send the next item in the queue
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            new SendRequestTask(mRequestQueue.peek(), mHandlerQueue.peek())
                                    .execute();
                        } else {
                            new SendRequestTask(mRequestQueue.peek(), mHandlerQueue.peek())
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }

            } catch (Exception error) {
                Logger.error("", error);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A cancelled task skips the backoff wait and the send entirely.
                if (!isCancelled()) {
                    // wait the current backoff time before sending
                    Logger.debug("Sleeping " + mBackoffManager.getBackoffValue()
                            + " ms before sending the next request");
                    Thread.sleep(mBackoffManager.getBackoffValue());
                    // set the request id, so we can use that in the error report
                    mRequest.setRequestId(UUID.randomUUID().toString());

                    // add the request_id as a query param or post param
                    if (mRequest.getMethod().equals(IRequest.eHTTPMethod.POST) || mRequest.getMethod().equals(IRequest.eHTTPMethod.PUT)) {
                        // create a new params list if it is null
                        if (null == mRequest.getParams()) {
                            // Each attempt adds another _request_id entry to the same list, so a
                            // retried POST or PUT carries one entry per attempt.
                            mRequest.setParams(new ArrayList<NameValuePair>());
                        }

                        mRequest.getParams().add(
                                new BasicNameValuePair("_request_id", mRequest
                                        .getRequestId()));
                    } else {
                        mRequest.setUri(mRequest
                                .getUri()
                                .buildUpon()
                                .appendQueryParameter("_request_id",
                                        mRequest.getRequestId()).build());
                    }

                    // send the request
                    mResult = mRequest.doRequest(mContext);

                    if (mResult.has("StatusCode")) {
                        CWSNetworkResponse response = CWSNetworkResponse.inflate(mResult
                                .getString("Response"));
                        // Data is handed to the handler here on the background thread, before
                        // onPostExecute reports the status.
                        eStatusType statusType = getResponseStatusType(mResult);

                        if (null != mHandler && statusType.equals(eStatusType.SUCCESS)) {
                            mHandler.consumeData(response.getData());
                        }
                        //then handle any response extras that are present
                        if (response.getExtras() != null) {
                            for (int i = 0; i < response.getExtras().length(); i++) {
                                //deserialize the response extra
                                JSONObject object = response.getExtras().getJSONObject(i);
                                String responseExtraType = object.getString("message_type");
                                JSONObject value = object.getJSONObject("value");
                                //assuming factory returns correct response handler
                                IResponseExtraHandler handler = new ResponseExtraHandlerFactory(
                                        mContext).getHandler(responseExtraType);
                                handler.handleResponseExtra(value);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error("SendRequestTask_doInBackground", ex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            try {
                // A task cancelled in onPreExecute has already dealt with the queue, so nothing is
                // done here.
                if (!isCancelled()) {
                    eStatusType statusType = getResponseStatusType(mResult);
                    Logger.debug("Status type: " + statusType.toString());

                    // figure out how to respond to all responses
                    // alert the handler to the appropriate status type
                    respondToHandler(mHandler, statusType, mResult, mRequest);

                    // decide whether to handle a success or failure
                    if (statusType.equals(eStatusType.ERROR) || statusType.equals(eStatusType.TIMEOUT)) {
                        handleFailure(statusType, mHandler, mRequest, mResult);
                    } else if (mayAdvanceQueue(mRequest)) {
                        handleSuccess();
                    }
                }
            } catch (Exception ex) {
                Logger.error("SendRequestTask_onPostExecute", ex);
                ex.printStackTrace();
            }
        }
    }

}
