/*
 * Drives the app's shared screen shell under Robolectric after signIn: each test builds real
 * activities and checks their views, the intents they start and the calls and data that SERVER
 * records. Asynchronous work is awaited through waitFor, whose conditions all call
 * LoginTest.tick() before testing the view or server state. The logout tests follow one chain: the
 * confirm dialog's positive button starts LogoutService, the test builds and starts that service
 * from the captured intent, and only then do screens finish and stored data clear. The session
 * cookie kept by SharedPrefsManager is shared between signIn, the app and token().
 */
package com.ixnovio.canwenetwork;

import static com.ixnovio.canwenetwork.LoginTest.startedBy;
import static com.ixnovio.canwenetwork.LoginTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.activities.impl.ConversationActivity;
import com.ixnovio.canwenetwork.activities.impl.MessagesActivity;
import com.ixnovio.canwenetwork.activities.impl.MyNetworksActivity;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager.eType;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.services.LogoutService;
import com.ixnovio.canwenetwork.ui.AuthPopoverDialog;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import cws.MessagesRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app shell against the CWS stand-in: side menu, heading screens, banners and resends,
 * notifications panel, logout, forced logout and forced update.
 */
public class ShellTest extends AppTestCase {

    /**
     * setup() takes the activity through to resumed, and visible() attaches its window so views
     * get measured sizes, which the menu test reads through getWidth.
     */
    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
    }

    /** The session token in the stored cookie. */
    private static String token() {
        // Keeps only the cws_session value: for a cookie "a=1; cws_session=abc; path=/" the regex
        // matches the whole text and replaces it with "abc". With no cws_session in the cookie
        // nothing matches and the whole cookie comes back.
        return new SharedPrefsManager(context()).getCookie().replaceAll(".*cws_session=([^;]+).*", "$1");
    }

    @Test
    public void menuOpensClosesAndEachRowOpensItsScreen() {
        signIn(true);
        SettingsActivity screen = settings();
        View menuButton = screen.findViewById(R.id.menu_button);
        View overlay = screen.findViewById(R.id.main_content_overlay);
        View menu = screen.findViewById(R.id.menu_layout);
        View drawer = screen.findViewById(R.id.SlidingDrawer);
        // The drawer's open scroll offset is negative: on a 480 px wide display with a 60 px menu
        // button it is 60 - 480 = -420, and closed is 0.
        int open = menuButton.getWidth() - screen.getResources().getDisplayMetrics().widthPixels;

        menuButton.performClick();
        // The slide is animated, so the test polls until the drawer reaches the open offset and
        // the overlay over the content has appeared.
        waitFor(() -> tick() && drawer.getScrollX() == open && overlay.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(menuButton.isEnabled());

        // back closes the menu before it closes the screen; so does the MENU key
        screen.onBackPressed();
        waitFor(() -> tick() && drawer.getScrollX() == 0 && overlay.getVisibility() == View.GONE);
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(screen.isFinishing());
        // With the menu closed, the MENU key-up opens it again, and a tap on the overlay closes
        // it; mMenuOpen checks that the activity's own flag followed the drawer.
        screen.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        waitFor(() -> tick() && drawer.getScrollX() == open);
        overlay.performClick();
        waitFor(() -> tick() && drawer.getScrollX() == 0 && !screen.mMenuOpen);

        ListView rows = screen.findViewById(R.id.menu_list);
        Class<?>[] targets = {MatchesActivity.class, EveryoneActivity.class, EventsActivity.class,
            MessagesActivity.class, MyProfileActivity.class, MyNetworksActivity.class, InviteActivity.class,
            SettingsActivity.class};
        // One row per target in the same order, so an added or reordered menu row fails here
        // before the click loop.
        assertEquals(targets.length, rows.getAdapter().getCount());
        for (int i = 0; i < targets.length; i++) {
            // Each row, including Settings from the Settings screen itself, must start its screen
            // with CLEAR_TOP and SINGLE_TOP, so an instance already on the back stack is brought
            // forward instead of stacked again.
            rows.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent its own click started.
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(targets[i].getName(), intent.getComponent().getClassName());
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, intent.getFlags());
        }
        // getView without a recycled view builds row 2 anew, checking the third target's label
        // text.
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals("Events", ((TextView) row.findViewById(R.id.menu_label)).getText().toString());
    }

    @Test
    public void theOpenMenuFollowsAFingerDraggingIt() {
        signIn(true);
        SettingsActivity screen = settings();
        View overlay = screen.findViewById(R.id.main_content_overlay);
        View drawer = screen.findViewById(R.id.SlidingDrawer);
        screen.findViewById(R.id.menu_button).performClick();
        waitFor(() -> tick() && overlay.getVisibility() == View.VISIBLE);
        // The open offset is read back from the drawer, since only the change from it is checked.
        int open = drawer.getScrollX();
        // the finger moves 70 px left; the drawer follows every other step
        float[] xs = {200, 150, 140, 130};
        // The first event is ACTION_DOWN at x 200, the rest are moves, 10 ms apart at y 300; from
        // 200 to 130 the finger travels 70 px left.
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            overlay.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, xs[i], 300, 0));
        }
        // The drawer's scroll grows by the 70 px the finger moved, taking the negative open offset
        // 70 px toward the closed offset 0.
        assertEquals(open + 70, drawer.getScrollX());
    }

    @Test
    public void headingScreenHoldsTitleRightButtonContentAndBanners() {
        signIn(true);
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class).setup().visible().get();
        assertEquals("Share", ((TextView) screen.findViewById(R.id.heading)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.right_button).getVisibility());
        View content = screen.findViewById(R.id.main_content);
        // isShown is true only if the input and all its ancestors are visible, so this checks the
        // screen's content was placed inside the heading frame.
        assertTrue(content.findViewById(R.id.msg_input).isShown());

        // a banner drops below the heading, and a tap on it takes it back
        View info = screen.findViewById(R.id.info_view);
        // getDimension returns pixels as a float; the cast truncates, and the banner's top margin
        // must equal that whole number.
        int toolbar = (int) screen.getResources().getDimension(R.dimen.toolbar_height);
        screen.mBannerManager.toggleView(eType.INFO, true);
        waitFor(() -> tick() && eType.INFO.equals(screen.mBannerManager.getVisibleType()));
        assertEquals(toolbar, ((RelativeLayout.LayoutParams) info.getLayoutParams()).topMargin);
        info.performClick();
        waitFor(() -> tick() && null == screen.mBannerManager.getVisibleType());
        // After the tap the banner's margin goes back to 0, where it sat before it was shown.
        assertEquals(0, ((RelativeLayout.LayoutParams) info.getLayoutParams()).topMargin);
    }

    /**
     * Counts the store's messages addressed to the member that are neither read nor hidden;
     * optBoolean gives false for a missing flag, so a message without "read" counts as unread. The
     * notifications indicator must show this number.
     */
    private static int unreadFor(long memberId) throws Exception {
        int unread = 0;
        JSONArray messages = SERVER.store().array("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getLong("recipient_id") == memberId && !message.optBoolean("read")
                    && !message.optBoolean("hidden")) {
                unread++;
            }
        }
        return unread;
    }

    @Test
    public void notificationsPanelListsThreadsWithUnreadCount() throws Exception {
        JSONObject me = signIn(true);
        int unread = unreadFor(me.getLong("id"));
        // The seeded store must hold at least one unread message for the signed-in member, or the
        // indicator would have nothing to show.
        assertTrue(unread > 0);
        SettingsActivity screen = settings();
        TextView indicator = screen.findViewById(R.id.notifications_ind);
        waitFor(() -> tick() && indicator.getVisibility() == View.VISIBLE);
        assertEquals(unread + "", indicator.getText().toString());

        View panel = screen.findViewById(R.id.notifs_container);
        screen.findViewById(R.id.notifications).performClick();
        // The panel opens synchronously on the click, so no wait is needed before this check.
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView list = screen.findViewById(R.id.notif_list);
        assertTrue(list.getAdapter().getCount() > 0);

        // a row's avatar opens that member's profile
        IThreadSummary first = (IThreadSummary) list.getAdapter().getItem(0);
        // The avatar's click handler is set on each row view the adapter builds, so a freshly
        // built row can be clicked here.
        list.getAdapter().getView(0, null, list).findViewById(R.id.icon).performClick();
        Intent profile = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(first.getOtherUser().getId(), profile.getLongExtra("user_id", 0));

        // a row opens its conversation and the panel closes
        list.performItemClick(null, 0, 0);
        Intent conversation = shadowOf(screen).getNextStartedActivity();
        assertEquals(first.getOtherUser().getId(), conversation.getLongExtra(ConversationActivity.KEY_USER_ID, 0));
        assertEquals(View.GONE, panel.getVisibility());
        // Reopens the panel, which the row click closed, for the avatar check below.
        screen.findViewById(R.id.notifications).performClick();

        // the avatar of the thread an event sent (the seed's oldest) opens that event
        list.getAdapter().getView(2, null, list).findViewById(R.id.icon).performClick();
        Intent event = shadowOf(screen).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), event.getComponent().getClassName());
        assertEquals(1L, event.getLongExtra(EventDetailsActivity.KEY_EVENT_ID, 0));

        // a new message's broadcast refreshes the count
        MessagesRoutes.post(SERVER.store(), 3, me.getLong("id"), "Are you at the meetup?");
        screen.sendBroadcast(new Intent(GCMIntentService.MESSAGE_RECEIVED));
        // unread + 1 + "" adds first and then concatenates, so with 3 unread the expected text is
        // "4".
        waitFor(() -> tick() && indicator.getText().toString().equals(unread + 1 + ""));

        // With the panel open, back closes the panel and leaves the screen running.
        screen.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(screen.isFinishing());
        // Two taps on the bell open and close the panel again, so the bell toggles it.
        screen.findViewById(R.id.notifications).performClick();
        screen.findViewById(R.id.notifications).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void noInternetBannerShowsAndRequestIsResentOnReconnect() {
        signIn(true);
        ConnectivityManager connectivity = (ConnectivityManager) context()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept to restore below; with null as the active network the
        // app treats the device as offline.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SettingsActivity screen = settings();
        waitFor(() -> tick() && eType.NO_INTERNET.equals(screen.mBannerManager.getVisibleType()));
        // While offline no thread request reaches the server: it is held, and the banner shows
        // instead.
        assertTrue(SERVER.calls("GET", "/threads").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast is what prompts the held request to be sent again once a
        // network is active.
        screen.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForCalls("GET", "/threads", 1);
        TextView indicator = screen.findViewById(R.id.notifications_ind);
        // Both the banner clearing and the indicator showing mean the resent request's answer
        // reached the screen.
        waitFor(() -> tick() && null == screen.mBannerManager.getVisibleType()
                && indicator.getVisibility() == View.VISIBLE);
    }

    @Test
    public void logoutEndsSessionWipesDataAndClosesEveryScreen() throws Exception {
        signIn(true);
        String token = token();
        // A fixed ANDROID_ID makes the device-removal call land on a known path, checked below as
        // DELETE /devices/device-7.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        UsersDBHelper users = new UsersDBHelper(context());
        // A second member is stored locally so the wipe of the users table can be checked at the
        // end.
        users.insertUser(new User(SERVER.store().member(2)));
        // A second screen, never made visible, which the logout must close as well.
        ShareActivity heading = Robolectric.buildActivity(ShareActivity.class).setup().get();
        SettingsActivity screen = settings();

        screen.findViewById(R.id.logout_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Robolectric records started services without running them, so the test builds
        // LogoutService from the captured intent and delivers it with start id 1.
        Intent service = shadowOf(screen).getNextStartedService();
        LogoutService logout = Robolectric.buildService(LogoutService.class, service).create()
                .startCommand(0, 1).get();

        waitFor(() -> tick() && screen.isFinishing() && heading.isFinishing());
        assertTrue(shadowOf(logout).isStoppedBySelf());
        assertEquals(LoginActivity.class.getName(), startedBy(screen).getComponent().getClassName());
        assertEquals(1, SERVER.calls("DELETE", "/devices/device-7").size());
        assertEquals(1, SERVER.calls("POST", "/logout").size());
        // The server has ended the session: the old token no longer maps to a member.
        assertNull(SERVER.store().memberForSession(token));
        // The cookie is cleared to an empty string rather than removed, and the stored current
        // user to null.
        assertEquals("", new SharedPrefsManager(context()).getCookie());
        assertNull(new SharedPrefsManager(context()).getCurrentUser());
        assertFalse(users.userExists(2));
    }

    @Test
    public void aClosedScreenNoLongerHearsTheLogout() {
        signIn(true);
        // The screen is taken through pause, stop and destroy before the broadcast, so it must
        // have stopped listening and starts no login screen.
        SettingsActivity closed = Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().destroy().get();
        context().sendBroadcast(new Intent("com.ixnovio.canwenetwork.logout_complete"));
        tick();
        assertNull(shadowOf(closed).getNextStartedActivity());
    }

    @Test
    public void logoutAnsweredWithAnEndedSessionStillWipesLocalData() {
        signIn(true);
        SettingsActivity screen = settings();
        screen.findViewById(R.id.logout_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent service = shadowOf(screen).getNextStartedService();
        // the session has ended on the server meanwhile, so the logout is answered 401
        SERVER.store().endSession(token());
        // The server answers 401 here, yet the local cookie and user must still be cleared and the
        // screen closed.
        Robolectric.buildService(LogoutService.class, service).create().startCommand(0, 1);

        waitFor(() -> tick() && screen.isFinishing());
        assertEquals("", new SharedPrefsManager(context()).getCookie());
        assertNull(new SharedPrefsManager(context()).getCurrentUser());
    }

    @Test
    public void lostSessionLogsOutWithoutServerCalls() {
        signIn(true);
        // Ending the session before the screen opens makes the screen's first request fail, and
        // the app then starts LogoutService by itself.
        SERVER.store().endSession(token());
        SettingsActivity screen = settings();
        // peekNextStartedService leaves the intent in place, so the next line can still take it.
        waitFor(() -> tick() && null != shadowOf(screen).peekNextStartedService());
        Intent service = shadowOf(screen).getNextStartedService();
        // The default of true makes a missing extra fail the check: the app must pass false
        // explicitly.
        assertFalse(service.getBooleanExtra(LogoutService.KEY_MAKE_SERVER_CALL, true));
        Robolectric.buildService(LogoutService.class, service).create().startCommand(0, 1);

        waitFor(() -> tick() && screen.isFinishing());
        assertEquals(LoginActivity.class.getName(), startedBy(screen).getComponent().getClassName());
        assertEquals("", new SharedPrefsManager(context()).getCookie());
        assertTrue(SERVER.calls("POST", "/logout").isEmpty());
        // No DELETE of any path either, so the device removal is skipped along with the logout
        // call.
        assertTrue(SERVER.calls().stream().noneMatch(call -> call.method.equals("DELETE")));
    }

    @Test
    public void expiredLinkedInSignInIsRenewedInThePopoverAndTheCallRetried() throws Exception {
        // The flag is set on the member object signIn returns; with it set, opening a screen leads
        // to an AuthPopoverDialog loading the LinkedIn register page.
        signIn(true).put("linkedin_expired", true);
        String expired = token();
        SettingsActivity screen = settings();
        waitFor(() -> tick() && ShadowDialog.getLatestDialog() instanceof AuthPopoverDialog);
        AuthPopoverDialog popover = (AuthPopoverDialog) ShadowDialog.getLatestDialog();
        WebView web = popover.findViewById(R.id.webview);
        assertEquals(SERVER.baseUrl() + "/social/register/linkedin", shadowOf(web).getLastLoadedUrl());

        // browse follows the loaded page through the popover's web view client; afterwards the
        // popover is closed and the cookie holds a new token.
        browse(web, shadowOf(web).getWebViewClient(), shadowOf(web).getLastLoadedUrl());
        assertFalse(popover.isShowing());
        assertFalse(expired.equals(token()));
        TextView indicator = screen.findViewById(R.id.notifications_ind);
        waitFor(() -> tick() && indicator.getVisibility() == View.VISIBLE);
        // Two thread requests: the one made with the expired sign-in and its retry after renewal.
        assertEquals(2, SERVER.calls("GET", "/threads").size());
    }

    @Test
    public void deprecatedApiOpensUpdateScreenThatBackCannotLeave() {
        signIn(false);
        // With the server reporting the API deprecated, the splash screen starts
        // UpdateVersionActivity instead of its usual next screen.
        SERVER.setDeprecated(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent update = startedBy(splash);
        assertEquals(UpdateVersionActivity.class.getName(), update.getComponent().getClassName());

        UpdateVersionActivity screen = Robolectric.buildActivity(UpdateVersionActivity.class, update).setup().get();
        // Back must not finish the update screen, so it cannot be left.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // onUpdateClick is called with a null view, so it must not read its argument; it opens the
        // update address with ACTION_VIEW.
        screen.onUpdateClick(null);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://app-update.example/go", store.getDataString());
    }
}
