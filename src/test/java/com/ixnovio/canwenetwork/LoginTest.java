/*
 * Tests start-up routing and the LinkedIn login flow against SERVER. The splash and login screens
 * are built with Robolectric, and LinkedIn's WebView is driven by calling its SocialWebViewClient
 * directly. startedBy then ticks the main looper until the next screen is launched. Server-side
 * failures are arranged with SERVER.failNext, and the tests check the user fetch, its retry, the
 * error banner and the error report, which carries the failed call's _request_id. The last test
 * drives RequestSender's queue directly. It checks that the end of an error report does not start
 * a queued request while an earlier one is still out.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.login.SocialWebViewClient;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.impl.AbstractRequestHandler;
import com.ixnovio.canwenetwork.network.impl.GetUserRequest;
import com.ixnovio.canwenetwork.network.impl.RequestSender;
import com.ixnovio.canwenetwork.utils.NetworkUtil;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Start-up routing and the LinkedIn login, against the CWS stand-in.
 */
public class LoginTest extends AppTestCase {

    /** Runs the main looper's clock on, so delayed posts and animations play. */
    static boolean tick() {
        // Returns true so it can lead a waitFor condition joined with &&, moving the clock 50 ms
        // on every poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return true;
    }

    /** Waits until the activity has started another one, and returns that intent. */
    static Intent startedBy(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // A one-slot array lets the lambda store the intent it dequeued, which a captured local
        // variable could not.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call to startedBy consumes
        // one launch.
        waitFor(() -> tick() && null != (next[0] = shadow.getNextStartedActivity()));
        return next[0];
    }

    private static SharedPrefsManager prefs() {
        return new SharedPrefsManager(context());
    }

    @Test
    public void splashWithoutCookieOpensLogin() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), startedBy(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Without a stored cookie, routing never fetches the user.
        assertTrue(SERVER.calls("GET", "/user").isEmpty());
    }

    @Test
    public void splashWithUserOpensMatchesAfterDelayAndRunsFollowUps() {
        signIn(true);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // the channels and the alarm go at once, the matches screen only after 1.5 s
        waitForCalls("POST", "/channels", 1);
        assertNotNull(shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm());
        // Right after start-up, no screen has been launched yet.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MatchesActivity.class.getName(), startedBy(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The channel list the server accepted ends up in the shared preferences.
        waitFor(() -> "messages,special_events".equals(prefs().getChannels()));
    }

    @Test
    public void splashWithCookieOnlyFetchesUserFirst() {
        // Only a cookie is stored, so the splash must fetch the user once before routing, and it
        // saves that user with id 1.
        signIn(false);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MatchesActivity.class.getName(), startedBy(splash).getComponent().getClassName());
        assertEquals(1, SERVER.calls("GET", "/user").size());
        assertEquals(1L, prefs().getCurrentUser().getId());
        waitForCalls("POST", "/channels", 1);
    }

    /** Taps the login button and plays LinkedIn's pages in the WebView it opens. */
    private static ActivityController<LinkedInLoginActivity> openLinkedIn(Activity login, Intent[] request) {
        login.findViewById(R.id.login_btn).performClick();
        // The login starts the LinkedIn screen for a result.
        request[0] = shadowOf(login).getNextStartedActivityForResult().intent;
        // Drains the same launch from the plain started-activity queue, so a later startedBy sees
        // only the next screen.
        shadowOf(login).getNextStartedActivity();
        assertEquals(LinkedInLoginActivity.class.getName(), request[0].getComponent().getClassName());
        return Robolectric.buildActivity(LinkedInLoginActivity.class, request[0]).setup();
    }

    @Test
    public void loginFromButtonToMatches() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        Intent[] request = new Intent[1];
        LinkedInLoginActivity linkedIn = openLinkedIn(login, request).get();
        WebView web = linkedIn.findViewById(R.id.web_view);
        // The client is a private field, read by reflection, so the tests can call its callbacks
        // themselves.
        SocialWebViewClient client = ReflectionHelpers.getField(linkedIn, "mWebViewClient");
        assertEquals(NetworkUtil.REGISTER_LINKEDIN_URL, shadowOf(web).getLastLoadedUrl());

        // Plays LinkedIn's pages from the register URL through to the callback; afterwards the
        // LinkedIn screen must finish with RESULT_OK.
        browse(web, client, NetworkUtil.REGISTER_LINKEDIN_URL);
        assertTrue(linkedIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(linkedIn).getResultCode());
        String cookie = prefs().getCookie();
        // The regex pulls the cws_session value out of the stored cookie, and SERVER must know
        // that session as a member.
        assertNotNull(SERVER.store().memberForSession(cookie.replaceAll(".*cws_session=([^;]+).*", "$1")));

        // The OK result sends the login screen on to the matches screen and saves the fetched
        // user.
        shadowOf(login).receiveResult(request[0], Activity.RESULT_OK, null);
        assertEquals(MatchesActivity.class.getName(), startedBy(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("Alex", prefs().getCurrentUser().getFirstName());
        assertEquals("messages,special_events",
                waitForCalls("POST", "/channels", 1).get(0).param("channels"));
    }

    @Test
    public void aCallbackPageThatFailsToLoadIsNoLogin() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LinkedInLoginActivity linkedIn = openLinkedIn(login, new Intent[1]).get();
        WebView web = linkedIn.findViewById(R.id.web_view);
        SocialWebViewClient client = ReflectionHelpers.getField(linkedIn, "mWebViewClient");
        // a cookie left from an earlier session, and the callback that would replace it fails
        CookieManager.getInstance().setCookie(NetworkUtil.SERVER_URL.toString(), "cws_session=old");
        String callback = NetworkUtil.SOCIAL_CALLBACK + "?code=1";
        // The callback URL goes through the same client calls a real load would make: override,
        // error, then finished.
        client.shouldOverrideUrlLoading(web, callback);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", callback);
        client.onPageFinished(web, callback);
        // A failed callback load neither finishes the screen nor copies the old session cookie
        // into the preferences.
        assertFalse(linkedIn.isFinishing());
        assertEquals("", prefs().getCookie());
    }

    @Test
    public void cancelledLoginStaysOnLogin() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent[] request = new Intent[1];
        // Back on LinkedIn's first page leaves it without a result
        LinkedInLoginActivity linkedIn = openLinkedIn(login, request).get();
        // Back on the first page finishes with RESULT_CANCELED.
        linkedIn.onBackPressed();
        assertTrue(linkedIn.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(linkedIn).getResultCode());

        linkedIn = openLinkedIn(login, request).get();
        SocialWebViewClient client = ReflectionHelpers.getField(linkedIn, "mWebViewClient");
        // LinkedIn's cancel link leads to the product's site
        client.onPageStarted(linkedIn.findViewById(R.id.web_view), "https://www.canwenetwork.com/?cancel=1", null);
        assertTrue(linkedIn.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(linkedIn).getResultCode());

        // With a cancel, nothing is launched, the login stays open, no cookie is stored and the
        // user is never fetched.
        shadowOf(login).receiveResult(request[0], Activity.RESULT_CANCELED, null);
        tick();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getCookie());
        assertTrue(SERVER.calls("GET", "/user").isEmpty());
    }

    @Test
    public void failedUserFetchShowsErrorBannerResendsOnTapAndIsReported() {
        signIn(false);
        // The next GET /user answers with status 500.
        SERVER.failNext("GET", "/user", 500);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        login.findViewById(R.id.login_btn).performClick();
        // The login's request intent comes from the plain started queue here, since the LinkedIn
        // screen is never played.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> tick() && IBannerAnimationManager.eType.ERROR.equals(login.mBannerManager.getVisibleType()));

        // the channels post that follows on the same sender sends the report once the queue is empty
        cws.Call report = waitForCalls("POST", "/ops/error", 1).get(0);
        // The report names the failed fetch by its _request_id.
        assertEquals(SERVER.calls("GET", "/user").get(0).param("_request_id"), report.param("failed_request_id"));
        assertTrue(report.param("errors").contains("planned_failure"));

        // Tapping the error banner sends the fetch again. This second GET /user succeeds and leads
        // on to the matches screen.
        login.findViewById(R.id.error_banner).performClick();
        assertEquals(MatchesActivity.class.getName(), startedBy(login).getComponent().getClassName());
        assertEquals(2, SERVER.calls("GET", "/user").size());
        assertNotNull(prefs().getCurrentUser());
    }

    @Test
    public void aUserAnswerWithoutTheUserShowsTheErrorAndStaysOnLogin() {
        signIn(false);
        // answered, but with no user in it
        SERVER.failNext("GET", "/user", 200);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        login.findViewById(R.id.login_btn).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitFor(() -> tick() && IBannerAnimationManager.eType.ERROR.equals(login.mBannerManager.getVisibleType()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void timedOutRequestIsRetriedAfterBackoffAndReported() {
        signIn(false);
        // unanswered twice: HttpURLConnection's own quiet retry, then the app sees a timeout
        SERVER.failNext("GET", "/user", 0);
        SERVER.failNext("GET", "/user", 0);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MatchesActivity.class.getName(), startedBy(splash).getComponent().getClassName());
        assertNotNull(prefs().getCurrentUser());
        List<cws.Call> fetches = SERVER.calls("GET", "/user");
        String failedId = fetches.get(0).param("_request_id");
        // The retried fetch carries a new _request_id, while the report names the first one.
        assertNotEquals(failedId, fetches.get(fetches.size() - 1).param("_request_id"));
        assertEquals(failedId, waitForCalls("POST", "/ops/error", 1).get(0).param("failed_request_id"));
    }

    /** A handler that notes its label when its request succeeds, and "offline" when it finds no network. */
    private static AbstractRequestHandler noting(List<String> heard, String label) {
        return new AbstractRequestHandler() {
            // The body is ignored, because only completion and missing network are noted.
            @Override
            public void consumeData(JSONObject data) {
            }

            @Override
            public void onComplete() {
                heard.add(label);
            }

            @Override
            public void onNoInternet(IRequest request) {
                heard.add("offline");
            }
        };
    }

    @Test
    public void anErrorReportEndingLeavesTheQueuedRequestsInTurn() {
        signIn(true);
        List<String> heard = new ArrayList<String>();
        RequestSender sender = new RequestSender();
        // Only the first of the two fetches fails.
        SERVER.failNext("GET", "/user", 500);
        sender.send(new GetUserRequest(), null, context());
        sender.send(new GetUserRequest(), noting(heard, "second"), context());
        // the second fetch empties the queue, so the report of the first goes out; wait for its end
        waitFor(() -> heard.contains("second"));
        // Spins for up to 10 s while the main looper has nothing queued. The loop ends once the
        // report's end posts its task to the main thread.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        // Two more fetches are queued while that task waits to run.
        sender.send(new GetUserRequest(), null, context());
        sender.send(new GetUserRequest(), noting(heard, "fourth"), context());
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, any fetch started now would report no internet and add
        // "offline", so a premature start becomes visible.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // the report's end must not start the fourth fetch while the third is still out
        shadowOf(Looper.getMainLooper()).runOneTask();
        // After that task, still one report and no "offline": the end of the report did not start
        // the fourth fetch.
        assertEquals(1, SERVER.calls("POST", "/ops/error").size());
        assertFalse(heard.contains("offline"));
        // Restoring the network lets the queue carry on, and the fourth fetch completes in turn.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        waitFor(() -> heard.contains("fourth"));
    }
}
