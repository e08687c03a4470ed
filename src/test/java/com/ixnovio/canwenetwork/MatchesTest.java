/*
 * Robolectric tests drive MatchesActivity against SERVER, an HTTP server whose store is seeded
 * with members, matches and seen history. The tests also use a shadowed Geocoder that places every
 * point in Austin, Texas. Helpers set the LocationManager shadow (provider on or off, an optional
 * cached fix) and build the activity while holding SERVER's lock. They then step the main looper
 * until a view condition holds. Bubble helpers pair member ids with visible BUBBLES slots in
 * order, and card helpers open and dismiss the detail card. The tests check the match request,
 * bubble labels, history paging, seen reports, the connect flow, the error retry and a single push
 * registration.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnovio.canwenetwork.activities.impl.ConversationActivity;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.MatchData;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 5, jobs 1, 2 and 5: matches, the detail card, seen reports, history, push registration. */
@Config(shadows = MatchesTest.AustinGeocoder.class)
public class MatchesTest extends AppTestCase {

    /**
     * Slot order matters: bubble() and the refill lookup walk these six views in this order. With
     * five matches shown, one slot stays hidden, and that is the slot the refill later fills.
     */
    static final int[] BUBBLES = {R.id.match_1, R.id.match_2, R.id.match_3, R.id.match_4, R.id.match_5, R.id.match_6};

    /** The device's geocoder: every point is in Austin, Texas. */
    @Implements(Geocoder.class)
    public static class AustinGeocoder {
        /**
         * Runs in place of the real Geocoder.getFromLocation for every test in this class. It
         * ignores lat, lng and max, and returns a single address whose locality and admin area the
         * tests expect to read as "Austin, Texas".
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.US);
            address.setLocality("Austin");
            address.setAdminArea("Texas");
            return List.of(address);
        }
    }

    /** Lets time pass on the main looper (animations, delays) until the condition holds. */
    static void run(BooleanSupplier condition) {
        // The deadline is wall-clock time, because idleFor only advances the looper's fake clock,
        // while server answers arrive on real threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Each pass advances the main looper by 50 ms and runs whatever falls due, so delayed
            // posts and animations complete.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Checked after every pass, so a condition that never holds fails with "timed out"
            // after about 15 s instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // A short real sleep gives background request threads time to deliver their
                // answers between looper steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * With on false, the activity finds no location and falls back to asking for an address. With
     * cachedFix false and on true, no match request is made until simulateLocation delivers a fix.
     */
    static LocationManager locations(boolean on, boolean cachedFix) {
        LocationManager lm = context().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        if (cachedFix) {
            shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, austin());
        }
        return lm;
    }

    /**
     * These coordinates are the lat and lng the tests later expect in the /matches call and send
     * to /matches/next. The time is set to the current clock.
     */
    static Location austin() {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(30.2672);
        location.setLongitude(-97.7431);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Matches opened with a cached fix, after the loading animation has ended. */
    static ActivityController<MatchesActivity> openMatches() {
        // Sign-in and the location state must be set before laidOut, so the activity finds both
        // when it starts.
        signIn(true);
        locations(true, true);
        ActivityController<MatchesActivity> controller = laidOut();
        // A visible profile_image is the sign used throughout these tests that loading has
        // finished and the bubbles are filled.
        run(() -> controller.get().findViewById(R.id.profile_image).getVisibility() == View.VISIBLE);
        return controller;
    }

    /**
     * Matches started and its window laid out before any answer of the stand-in comes back, as on
     * a device (the bubbles are sized from the laid-out header): the stand-in waits meanwhile.
     */
    static ActivityController<MatchesActivity> laidOut() {
        // SERVER answers under its own monitor, so holding it through setup() keeps every response
        // waiting until create, resume and layout are done.
        synchronized (SERVER) {
            return Robolectric.buildActivity(MatchesActivity.class).setup();
        }
    }

    static List<Long> history(MatchesActivity a) {
        ListView list = a.findViewById(R.id.matches_list);
        List<Long> ids = new ArrayList<Long>();
        // Position 0 is skipped and rows from 1 on are cast to User, so the list holds member ids
        // in display order.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            ids.add(((User) list.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /** The bubble showing this member (before any swap: visible slots hold the untapped users in order). */
    static View bubble(MatchesActivity a, long id) {
        List<User> users = a.getUntappedMatches();
        int k = 0;
        for (int slot : BUBBLES) {
            View view = a.findViewById(slot);
            // k advances only for visible slots, because && short-circuits. For example, if
            // match_3 were hidden, match_4 would be compared with users.get(2).
            if (view.getVisibility() == View.VISIBLE && users.get(k++).getId() == id) {
                return view;
            }
        }
        throw new AssertionError("no bubble for " + id);
    }

    static void openCard(MatchesActivity a, View bubble) {
        // The card animates in, so the method waits for match_detail to become VISIBLE rather than
        // checking right after the click.
        bubble.performClick();
        run(() -> a.findViewById(R.id.match_detail).getVisibility() == View.VISIBLE);
    }

    static void closeCard(MatchesActivity a) {
        a.findViewById(R.id.detail_dismiss).performClick();
        run(() -> a.findViewById(R.id.match_detail).getVisibility() == View.GONE);
    }

    /** Whether a shown bubble covers this point of the window. */
    static boolean overBubble(MatchesActivity a, int x, int y) {
        for (int slot : BUBBLES) {
            Rect bounds = new Rect();
            View bubble = a.findViewById(slot);
            // getGlobalVisibleRect returns false for a view that is off screen, and such a bubble
            // counts as not covering the point.
            if (bubble.getVisibility() == View.VISIBLE && bubble.getGlobalVisibleRect(bounds) && bounds.contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void cachedFixFillsFiveBubblesAndHistoryFromTheStandIn() throws Exception {
        MatchesActivity a = openMatches().get();
        cws.Call call = SERVER.calls("GET", "/matches").get(0);
        // The cached fix's latitude must reach the server as the lat parameter of the first
        // /matches request.
        assertEquals(30.2672, Double.parseDouble(call.param("lat")), 1e-6);
        // the nearest five members not yet seen (7 and 9 are in the seed's history), nearest first
        List<Long> shown = new ArrayList<Long>();
        for (User user : a.getUntappedMatches()) {
            shown.add(user.getId());
        }
        // The untapped list keeps the server's nearest-first order.
        assertEquals(List.of(8L, 10L, 2L, 3L, 6L), shown);
        int visible = 0;
        for (int slot : BUBBLES) {
            if (a.findViewById(slot).getVisibility() == View.VISIBLE) {
                visible++;
                // Each shown bubble reads as a whole percentage, a newline, then "match".
                assertTrue(text(a, slot).matches("\\d+%\nmatch"));
            }
        }
        assertEquals(5, visible);
        assertEquals("Austin, Texas", text(a, R.id.city_state));
        assertEquals(List.of(9L, 7L), history(a));
        assertEquals(View.GONE, a.findViewById(R.id.empty_holder).getVisibility());
        // over the header's background: the bubbles sit at random offsets, so below any that is there
        int y = 120;
        // Moves down 5 px at a time from y = 120 until no bubble covers x = 100, so the swipe
        // starts on the header background.
        while (overBubble(a, 100, y)) {
            y += 5;
        }
        // A right swipe from that point must open the side menu, which mMenuOpen reflects.
        InviteTest.swipeRight(a, y);
        assertTrue(a.mMenuOpen);
    }

    @Test
    public void freshFixFindsMatchesAndNamesTheCity() {
        signIn(true);
        LocationManager lm = locations(true, false);
        MatchesActivity a = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        // With no cached fix, the activity must not ask for matches before simulateLocation
        // supplies one.
        assertTrue(SERVER.calls("GET", "/matches").isEmpty());
        shadowOf(lm).simulateLocation(austin());
        run(() -> a.findViewById(R.id.profile_image).getVisibility() == View.VISIBLE);
        assertEquals(5, a.getUntappedMatches().size());
        // slip S3: the fresh fix was never geocoded
        assertEquals("Austin, Texas", text(a, R.id.city_state));
    }

    @Test
    public void typedAddressFindsMatchesWhenLocationIsOff() {
        signIn(true);
        locations(false, false);
        MatchesActivity a = Robolectric.buildActivity(MatchesActivity.class).setup().get();
        // With the provider off, the first dialog appears at setup. Its negative button leads to
        // the address prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing OK on the empty prompt must show the enter_address toast and reopen a new
        // prompt, which the next lines check.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.enter_address), ShadowToast.getTextOfLatestToast());
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != prompt && again.isShowing());
        // editText finds the dialog's input field, since the test has no id for it.
        editText(again.getWindow().getDecorView()).setText("Round Rock, TX");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(() -> a.findViewById(R.id.profile_image).getVisibility() == View.VISIBLE);
        assertEquals("Round Rock, TX", SERVER.calls("GET", "/matches").get(0).param("address"));
        // distances are from Round Rock, about 26 km north of the members
        assertTrue(a.getUntappedMatches().get(0).getDistance() > 20000);
        // and so is proximity: nobody is near Round Rock
        assertEquals(0, a.getUntappedMatches().get(0).getAttributes().get(3).getValue(), 0);
    }

    static EditText editText(View view) {
        // Depth-first search that returns the first EditText found, or null. The loop's instanceof
        // check stops at once on views that are not groups.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (null != found) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void cardShowsMatchActsAndCloseSwapsInTheNextAndReportsItSeen() throws Exception {
        ActivityController<MatchesActivity> controller = openMatches();
        MatchesActivity a = controller.get();
        View tapped = bubble(a, 2);
        View refilled = null;
        for (int slot : BUBBLES) {
            // The ternary keeps the previous value unless the slot is hidden, so refilled ends as
            // the last hidden slot in BUBBLES order, the one a refill will use.
            refilled = a.findViewById(slot).getVisibility() == View.VISIBLE ? refilled : a.findViewById(slot);
        }
        openCard(a, tapped);
        assertEquals("PRIYA SHAH", text(a, R.id.match_name));
        assertEquals("Senior Software Engineer at Cloudnine", text(a, R.id.match_title));
        assertEquals("< 1 M", text(a, R.id.match_distance));
        assertEquals("1 event in common", text(a, R.id.common_events));
        assertEquals(a.getString(R.string.message), text(a, R.id.connect_button));
        // slip S8: unless told at once, the list behind the card kept showing its old rows
        ListView list = a.findViewById(R.id.matches_list);
        // The list is laid out again and the looper is run for 100 ms, so its child views show the
        // current rows before row 1 is read.
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Opening the card adds member 2 to the front of the history.
        assertEquals(List.of(2L, 9L, 7L), history(a));
        assertEquals("PRIYA SHAH", text(list.getChildAt(1), R.id.name));
        // This member has been messaged (the button reads "message"), so connect opens
        // ConversationActivity directly with id 2.
        a.onConnectClick(null);
        Intent conversation = shadowOf(a).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(2L, conversation.getLongExtra(ConversationActivity.KEY_USER_ID, 0));
        a.onProfileClick(null);
        assertEquals(2L, shadowOf(a).getNextStartedActivity().getLongExtra("user_id", 0));
        // the refill asked for while the bubbles filled must be back, or closing asks for none
        Object queue = ReflectionHelpers.getField(a, "mMatchQueue");
        run(() -> !(Boolean) ReflectionHelpers.getField(queue, "mIsRequestingMatches"));
        closeCard(a);
        View empty = refilled;
        // After the card closes, the refill appears in the previously hidden slot, while the
        // tapped bubble becomes INVISIBLE.
        run(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, tapped.getVisibility());
        // the four left and the refill: the tapped member is no longer among the untapped
        assertEquals(5, a.getUntappedMatches().size());

        // the viewed match is reported with where and when, and the stand-in then leaves it out
        JSONArray seen = new JSONArray(waitForCalls("POST", "/matches/seen", 2).get(1).body);
        assertEquals(2, seen.getJSONObject(0).getLong("match_id"));
        assertEquals("Austin", seen.getJSONObject(0).getString("city"));
        assertEquals(30.2672, seen.getJSONObject(0).getDouble("lat"), 1e-6);
        // Destroying the activity before reading the database. The first stored match, newest
        // first, must then be member 2.
        controller.pause().stop().destroy();
        assertEquals(2, new UsersDBHelper(context()).getMatches(25, 0).get(0).getId());
        assertFalse(matchesFromStandIn().contains(2L));
    }

    /** The ids of the matches the stand-in now gives the signed-in member at Austin. */
    static List<Long> matchesFromStandIn() throws Exception {
        // Asks the server directly for the next matches at Austin. The cookie saved by sign-in is
        // sent so the request is for the signed-in member.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                SERVER.baseUrl() + "/matches/next?lat=30.2672&lng=-97.7431").openConnection();
        c.setRequestProperty("Cookie", new SharedPrefsManager(context()).getCookie());
        // The ids come from data.results in the JSON answer.
        JSONArray results = new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"))
                .getJSONObject("data").getJSONArray("results");
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < results.length(); i++) {
            ids.add(results.getJSONObject(i).getLong("id"));
        }
        return ids;
    }

    @Test
    public void connectButtonSaysConnectAgainAndOpensTheChooser() {
        MatchesActivity a = openMatches().get();
        View messaged = bubble(a, 3);
        View other = bubble(a, 8);
        openCard(a, messaged);
        // Member 3 has already been messaged, so the button reads "message". Member 8 has not, so
        // it must read "connect".
        assertEquals(a.getString(R.string.message), text(a, R.id.connect_button));
        closeCard(a);
        openCard(a, other);
        // slip S1: the label stayed "message" after a messaged match
        assertEquals(a.getString(R.string.connect), text(a, R.id.connect_button));
        a.onConnectClick(null);
        // Connecting with an unmessaged member starts ChooseConnectActivity for a result, passing
        // the member as serialized JSON in the "user" extra.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChooseConnectActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(8, UsersDBHelper.inflateUser(chooser.intent.getStringExtra("user")).getId());
        // Once the chooser returns RESULT_OK, the next connect goes straight to the conversation
        // with member 8.
        shadowOf(a).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, null);
        a.onConnectClick(null);
        assertEquals(8L, shadowOf(a).getNextStartedActivity().getLongExtra(ConversationActivity.KEY_USER_ID, 0));
    }

    @Test
    public void historyPagesAsItScrolls() throws Exception {
        JSONArray members = SERVER.store().array("members");
        JSONArray seen = SERVER.store().object("matches").getJSONArray("seen");
        for (int i = 0; i < 30; i++) {
            // Adds 30 members copied from members[1] with ids 200 to 229, plus matching seen
            // entries copied from seen[0]. The time strings fall as i rises, so 229 sorts oldest.
            members.put(new JSONObject(members.getJSONObject(1).toString()).put("id", 200 + i).put("li_id", "x" + i));
            seen.put(new JSONObject(seen.getJSONObject(0).toString()).put("match_id", 200 + i)
                    .put("time", String.format("2026-11-%02dT10:00:00Z", 30 - i)));
        }
        MatchesActivity a = openMatches().get();
        ListView list = a.findViewById(R.id.matches_list);
        List<Long> first = history(a);
        // The first page holds 25 of the 32 seen members (2 seeded plus 30 added), starting with
        // seeded member 9.
        assertEquals(25, first.size());
        assertEquals(9L, (long) first.get(0));
        View last = list.getAdapter().getView(25, null, list);
        // Row 25 is the last row of the first page, and it shows the loading view while more
        // remain.
        assertEquals(View.VISIBLE, last.findViewById(R.id.loading_view).getVisibility());
        // After the second page arrives, the history holds all 32 members, with the oldest, 229,
        // last.
        run(() -> history(a).size() == 32);
        assertEquals(229L, (long) history(a).get(31));
        // slip S4: the reused row kept its loading view on the true last row
        View end = list.getAdapter().getView(32, last, list);
        assertEquals(View.GONE, end.findViewById(R.id.loading_view).getVisibility());
    }

    @Test
    public void storedMatchWithoutHeadlineStillFillsItsReusedRow() throws Exception {
        ArrayList<User> stored = new ArrayList<User>();
        // matched at the same time, so history lists them by id: 7, then 9 without a headline
        java.util.Date date = new java.util.Date();
        for (long id : new long[] {7, 9}) {
            // Each stored match is built from a copy of the member in the store, plus the distance
            // and rating that a match carries, and both share one match date.
            User user = new User(new JSONObject(SERVER.store().member(id).toString()).put("distance", 500).put("overall_rating", 0.5));
            user.setMatchData(new MatchData());
            user.getMatchData().setMatchDate(date);
            stored.add(user);
        }
        stored.get(1).setHeadline(null);
        new UsersDBHelper(context()).insertAllUsers(stored);
        MatchesActivity a = openMatches().get();
        ListView list = a.findViewById(R.id.matches_list);
        // Row 1's view is passed as convertView for row 2, so the row for the member without a
        // headline must overwrite the reused blurb.
        View reused = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
        assertEquals("Enterprise sales.", text(reused, R.id.blurb));
    }

    @Test
    public void failedMatchesRequestIsSentAgainFromTheErrorBanner() {
        // Only the first /matches request fails with 500. The retry from the banner reaches the
        // normal answer.
        SERVER.failNext("GET", "/matches", 500);
        signIn(true);
        locations(true, true);
        MatchesActivity a = laidOut().get();
        // The failure must surface as the ERROR banner before it is tapped.
        run(() -> IBannerAnimationManager.eType.ERROR.equals(a.mBannerManager.getVisibleType()));
        a.onErrorBannerClick(null);
        run(() -> a.findViewById(R.id.profile_image).getVisibility() == View.VISIBLE);
        assertEquals(5, a.getUntappedMatches().size());
    }

    @Test
    public void matchesRegistersForPushOnce() {
        openMatches();
        // The REGISTRATION intent the activity started is fed to GCMIntentService, which must post
        // its registration_id to /devices as the token.
        Intent registration = nextRegistration();
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        cws.Call devices = waitForCalls("POST", "/devices", 1).get(0);
        assertEquals(registration.getStringExtra("registration_id"), devices.param("token"));
        // The registered flag in shared preferences must be set before a second activity starts.
        run(() -> new SharedPrefsManager(context()).getGCMRegistered());
        Robolectric.buildActivity(MatchesActivity.class).setup();
        // With the flag set, starting matches again must start no registration service.
        assertEquals(null, nextRegistration());
    }

    static Intent nextRegistration() {
        Application app = (Application) context();
        // Each getNextStartedService call removes that intent from the queue, so the loop skips
        // unrelated services and a later call sees only newer ones.
        for (Intent i = shadowOf(app).getNextStartedService(); null != i; i = shadowOf(app).getNextStartedService()) {
            if ("com.google.android.c2dm.intent.REGISTRATION".equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }
}
