/*
 * Shows one special event's page in a WebView. The event id comes from the launching intent, and
 * the manager's event list is searched for it. The matching event is marked no longer new and
 * saved, a broadcast announces it, and its content URL is loaded. The WebViewClient drives the
 * banners: INFO shows while a load is under way, and a failed load hides the page and shows ERROR
 * or NO_INTERNET depending on connectivity. The failed URL is kept until the error banner is
 * tapped or the network returns, and then retryFailedUrl reloads it.
 */
package com.ixnovio.canwenetwork.activities.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnovio.canwenetwork.AbstractSlidingMenuActivity;
import com.ixnovio.canwenetwork.R;
import com.ixnovio.canwenetwork.activities.ISpecialEventActivity;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager.eType;
import com.ixnovio.canwenetwork.model.ISpecialEvent;
import com.ixnovio.canwenetwork.specialevents.ISpecialEventManager;
import com.ixnovio.canwenetwork.specialevents.ISpecialEventManager.IGetEventsCallback;
import com.ixnovio.canwenetwork.specialevents.IUrlHandler;
import com.ixnovio.canwenetwork.specialevents.impl.SpecialEventManager;
import com.ixnovio.canwenetwork.specialevents.impl.UrlHandlerFactory;
import com.ixnovio.canwenetwork.utils.Logger;

import java.util.ArrayList;

public class SpecialEventActivity extends AbstractSlidingMenuActivity implements ISpecialEventActivity {
    /**
     * Action of the broadcast sent after the event has been marked viewed and saved through the
     * manager.
     */
    public static final String SPECIAL_EVENT_VIEWED_INTENT = "com.ixnovio.canwenetwork.SpecialEventViewed";
    private ISpecialEvent mEvent;
    /**
     * Read from the intent extra, defaulting to -1 when the extra is absent.
     */
    private long mId;
    private WebView mWebView;
    /**
     * URL of the last load that failed. While it is non-null, onPageFinished keeps the page
     * hidden; retryFailedUrl reloads it and resets it to null.
     */
    private String mFailedUrl;
    public ISpecialEventManager mManager;

    /**
     * The three steps must run in this order, because setSpecialEventViewed and loadUrl both use
     * the mEvent chosen by setSpecialEvent. If no event matches mId, mEvent stays unset, the
     * resulting exception is caught and logged, and nothing loads.
     */
    private IGetEventsCallback mCallback = new IGetEventsCallback() {
        @Override
        public void callback(ArrayList<ISpecialEvent> events) {
            try {
                setSpecialEvent(events);
                setSpecialEventViewed();
                mWebView.loadUrl(mEvent.getContent_url());
            } catch(Exception error) {
                Logger.error("mCallback", error);
            }
        }
    };

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the URL was consumed here; false lets the WebView
            // load it itself.
            boolean result = false;
            try {
                Logger.debug("shouldOverrideUrlLoading: " + url);
                mBannerManager.toggleView(eType.INFO, true);
                // A fresh factory is made for each navigation. A non-null handler means the URL is
                // handled by app code instead of being loaded in the page.
                IUrlHandler handler = new UrlHandlerFactory().getHandler(SpecialEventActivity.this, view, url);
                if(handler != null) {
                    handler.handleUrl();
                    result = true;
                } else {
                    mBannerManager.toggleView(eType.INFO, true);
                }
            } catch (Exception error) {
                Logger.error("", error);
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Logger.debug("onPageStarted: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.debug("onPageFinished: " + url);
            mBannerManager.toggleView(eType.INFO, false);
            // After an error the page stays invisible even though the error page finished loading.
            // Only a load with no recorded failure reveals it.
            if(mFailedUrl == null) {
                mWebView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            try {
                mFailedUrl = failingUrl;
                Logger.debug("onReceivedError: " + failingUrl);
                mWebView.setVisibility(View.INVISIBLE);
                mBannerManager.toggleView(eType.INFO, false);
                // A connected active network means the page itself failed, so the retryable ERROR
                // banner shows. Otherwise NO_INTERNET shows and a connectivity receiver is
                // registered to wait for the network.
                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if(connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isConnected()) {
                    mBannerManager.toggleView(eType.ERROR, true);
                } else {
                    mBannerManager.toggleView(eType.NO_INTERNET, true);
                    registerConnectivityReceiver();
                }
            } catch (Exception error) {
                Logger.error("onReceivedError", error);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The layout must be set before setUpWebView looks up the WebView. The id must also be
            // read before the events are requested, since the callback matches against it.
            setMainContent(R.layout.activity_special_event);
            setUpWebView();
            setSpecialEventId(getIntent());
            getSpecialEvents(new SpecialEventManager(this), mCallback);
        } catch (Exception error) {
            Logger.error("", error);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Back first steps through the WebView history, showing INFO while the earlier page
            // loads. Only when there is no history does it leave the activity.
            if(mWebView.canGoBack()) {
                mBannerManager.toggleView(eType.INFO, true);
                mWebView.goBack();
            } else {
                super.onBackPressed();
            }
        } catch(Exception e) {
            Logger.error("onBackPressed", e);
        }
    }

    public void setSpecialEvent(ArrayList<ISpecialEvent> events) {
        try {
            // Takes the first event whose id equals mId. With no match, mEvent is left unchanged.
            for (ISpecialEvent event : events) {
                if (event.getId() == mId) {
                    mEvent = event;
                    return;
                }
            }
        } catch(Exception error) {
            Logger.error("", error);
        }
    }

    public void setSpecialEventViewed() {
        try {
            // Clears the new flag, persists the events through the manager, and then sends
            // SPECIAL_EVENT_VIEWED_INTENT.
            mEvent.setIsNew(false);
            mManager.saveSpecialEvents();
            sendBroadcast(new Intent(SPECIAL_EVENT_VIEWED_INTENT));
        } catch(Exception error) {
            Logger.error("", error);
        }
    }

    public void setUpWebView() {
        try {
            mWebView = (WebView) findViewById(R.id.special_event_web_view);
            // The client set here routes every navigation, page finish and load error to the
            // callbacks above.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setWebViewClient(mWebViewClient);
        } catch (Exception e) {
            Logger.error("setUpWebView", e);
        }
    }

    public void getSpecialEvents(ISpecialEventManager manager, IGetEventsCallback callback) {
        try {
            // The manager is kept in a field because setSpecialEventViewed saves through it later.
            // The event list is delivered to mCallback.
            mManager = manager;
            mManager.getEvents(mCallback);
        } catch (Exception e) {
            Logger.error("getSpecialEvents", e);
        }
    }

    public void setSpecialEventId(Intent intent) {
        try {
            mId = intent.getLongExtra(KEY_SPECIAL_EVENT_ID, -1);
        } catch (Exception error) {
            Logger.error("", error);
        }
    }

    /**
     * Reloads the URL that last failed and then clears it, so a successful reload makes the page
     * visible again in onPageFinished.
     */
    public void retryFailedUrl() {
        Logger.debug("retryFailedUrl: " + mFailedUrl);
        mWebView.loadUrl(mFailedUrl);
        mFailedUrl = null;
    }

    public void onErrorBannerClick(View v) {
        try {
            // Hides both banners before retrying the failed load.
            mBannerManager.toggleView(eType.ERROR, false);
            mBannerManager.toggleView(eType.INFO, false);
            retryFailedUrl();
        } catch(Exception error) {
            Logger.error("onErrorBannerClick", error);
        }
    }

    public void onReceivedInternets() {
        try {
            Logger.debug("onReceivedInternets");
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Acts only once a connected network exists. It then swaps NO_INTERNET for INFO,
            // unregisters the receiver, clears the registered flag and retries the failed load.
            if(connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isConnected()) {
                mBannerManager.toggleView(eType.NO_INTERNET, false);
                mBannerManager.toggleView(eType.INFO, true);
                unregisterReceiver(mConnectivityReceiver);
                mConnectivityReceiverRegistered = false;
                retryFailedUrl();
            }
        } catch (Exception error) {
            Logger.error("", error);
        }
    }
}
