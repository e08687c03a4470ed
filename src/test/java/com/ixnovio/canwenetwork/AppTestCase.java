package com.ixnovio.canwenetwork;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.utils.NetworkUtil;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import cws.CwsServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: one CWS stand-in for the whole run, reset before each test, and the
 * host's part of a run (idling the main looper, playing the browser, signing in).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Static, so one server serves every test in the run. resetServer clears it before each test.
     */
    protected static final CwsServer SERVER = startServer();

    private static CwsServer startServer() {
        try {
            CwsServer server = new CwsServer();
            // Port 0 lets the system pick a free port, and baseUrl reports the one chosen.
            server.start(0);
            // before the app's classes load, so NetworkUtil.SERVER_URL points at the stand-in
            System.setProperty("cws.server", server.baseUrl());
            return server;
        } catch (Exception e) {
            // If the server fails to start, the class fails to load, so no test runs without a
            // server.
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void resetServer() {
        SERVER.reset();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Ten seconds of real time. The looper is idled each round, so posted work runs between
        // checks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Gives background request threads time to finish between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the stand-in has received this many calls with this method on this path. */
    protected static List<cws.Call> waitForCalls(String method, String path, int count) {
        waitFor(() -> SERVER.calls(method, path).size() >= count);
        // May return more calls than count, since the wait only sets a minimum.
        return SERVER.calls(method, path);
    }

    /**
     * Signs the seed's member in as the LinkedIn stand-in would, and stores the session cookie
     * (and, when asked, the member as the current user) as the app does after a login.
     */
    protected static JSONObject signIn(boolean storeUser) {
        long id = SERVER.store().defaultMemberId();
        // A session opened directly in the server's store, so no login screen is needed.
        String cookie = CwsServer.SESSION_COOKIE + "=" + SERVER.store().openSession(id);
        SharedPrefsManager prefs = new SharedPrefsManager(context());
        prefs.saveCookie(cookie);
        JSONObject member = SERVER.store().member(id);
        if (storeUser) {
            try {
                prefs.saveCurrentUser(new CurrentUser(member));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return member;
    }

    /**
     * Plays the browser for a WebView under Robolectric, which loads nothing: GETs the URL from
     * the stand-in, follows its redirects, puts the cookies it sets into the CookieManager, and
     * calls the WebViewClient's callbacks with each URL.
     */
    protected static void browse(WebView view, WebViewClient client, String url) {
        try {
            String current = url;
            client.onPageStarted(view, current, null);
            for (int hop = 0; hop < 10; hop++) {
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                // Redirects are followed by hand so that each hop's cookies and URL reach the
                // client.
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                // header names come as the server spells them ("Set-cookie" from the JDK server)
                for (int i = 1; null != connection.getHeaderFieldKey(i); i++) {
                    if ("Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) {
                        CookieManager.getInstance().setCookie(NetworkUtil.SERVER_URL.toString(),
                                connection.getHeaderField(i));
                    }
                }
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // Anything but a 3xx with a Location ends the walk, and so does reaching ten hops.
                if (status / 100 != 3 || null == location) {
                    break;
                }
                // Resolves a relative Location against the current URL.
                current = new URL(new URL(current), location).toString();
                // Even when the client takes the URL over, the walk still fetches it on the next
                // hop.
                if (!client.shouldOverrideUrlLoading(view, current)) {
                    client.onPageStarted(view, current, null);
                }
            }
            // The client finishes on the last URL reached, not the first.
            client.onPageFinished(view, current);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
