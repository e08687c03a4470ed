/*
 * Drives the nearby-members screen under Robolectric. Each test first sets how the member's
 * location is found: a cached network fix, a fix simulated after start, or an address typed after
 * declining location settings. It then starts the activity and polls with waitFor until the list
 * adapter or the map's first overlay holds the expected members. Requests are checked afterwards
 * through SERVER's recorded GET /users calls and their lat, offset and address parameters. The
 * helpers advance or idle the main looper so that posted work, dialog clicks and paging run before
 * each assertion.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ixnovio.canwenetwork.ui.CustomItemizedOverlay;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Everyone nearby (issue 6, job 1): the member's location from a cached fix, a fresh fix or a
 * typed address; the nearest members from the stand-in in pages, as rows and as pins.
 */
public class EveryoneTest extends AppTestCase {

    /**
     * Shadow of the system LocationManager. Each test uses it to enable or disable the network
     * provider, cache a last known fix or push a new one.
     */
    private ShadowLocationManager mLocations;

    @Before
    public void setUp() {
        // Every test here runs signed in. The network provider starts enabled, and the tests that
        // want location off disable it before starting the activity.
        signIn(true);
        mLocations = shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Builds a network-provider fix at these coordinates, stamped with the current wall-clock
     * time.
     */
    static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Idles the main looper for this many milliseconds, running every task that falls due within
     * that span.
     */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the activity through its full start-up (setup) so it asks for a location as soon as it
     * is returned.
     */
    private static EveryoneActivity start() {
        return Robolectric.buildActivity(EveryoneActivity.class).setup().get();
    }

    /**
     * Presses a button of the latest dialog, then idles the main looper so the click's follow-up
     * work, such as showing the next dialog, has run before the caller looks again.
     */
    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the map's overlay at index 0 to be the member pins overlay; the casts fail if another
     * overlay comes first.
     */
    private static CustomItemizedOverlay<?> pins(EveryoneActivity activity) {
        return (CustomItemizedOverlay<?>) activity.getMapView().getOverlays().get(0);
    }

    /**
     * Reads the text of the TextView with this id inside a row or balloon view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void cachedFixListsNearestMembersPinsThemLoadsNextPageAndRowOpensProfile() throws Exception {
        // Each added member is a copy of member 2 with a new id. Its location string has the
        // longitude first and a latitude of 30.3 + id/100, so id 11 sits at 30.41 and id 13 at
        // 30.43, farther north than the seed's members.
        for (long id = 11; id <= 13; id++) { // 12 others: a page of 10, then 2
            JSONObject member = new JSONObject(SERVER.store().member(2).toString()).put("id", id)
                    .put("location", "-97.9," + (30.3 + id / 100.0));
            SERVER.store().array("members").put(member);
        }
        // With a cached fix present, the activity can use it right away, and the first request
        // carries its latitude.
        mLocations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(30.2672, -97.7431));
        EveryoneActivity activity = start();
        ListView list = activity.findViewById(R.id.list);

        // Adapter positions are header at 0, members at 1 to 10, and the loading row at 11, for a
        // count of 12.
        waitFor(() -> list.getAdapter().getCount() == 1 + 10 + 1); // header, page, loading row
        cws.Call call = SERVER.calls("GET", "/users").get(0);
        assertEquals("30.2672", call.param("lat"));
        assertEquals(10, pins(activity).size());
        // Lets posted layout work run so the ListView has child views to read; child 0 is the
        // header, so child 1 is the first member row.
        advance(100);
        View first = list.getChildAt(1);
        assertEquals("OLIVIA DAVIS", text(first, R.id.name)); // member 8, 230 m away
        assertEquals("MARKETING LEAD AT BRIGHTLINE", text(first, R.id.title));
        MapView map = activity.getMapView();
        assertEquals(10, map.getZoomLevel()); // the first 10 span 0.16 x 0.18 degrees
        // Centres are in micro-degrees (E6), and the delta of 10 allows rounding in the centre
        // computed from the pins' span.
        assertEquals(30330000, map.getMapCenter().getLatitudeE6(), 10); // their middle
        assertEquals(-97810000, map.getMapCenter().getLongitudeE6(), 10);

        // Clicking position 1 opens that member's profile, and the member id travels as the long
        // extra user_id.
        list.performItemClick(first, 1, 1);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(8, profile.getLongExtra("user_id", -1));

        // Selecting the last position brings the loading row into view, which is what requests the
        // next page.
        list.setSelection(list.getCount() - 1); // scrolled to the loading row
        // Each poll advances the clock by 500 ms until the second page arrives: 1 header + 12
        // members + 1 loading row = 14.
        waitFor(() -> {
            advance(500);
            return list.getAdapter().getCount() == 1 + 12 + 1;
        });
        // The second request starts where the first page ended, at offset 10, and its two members
        // join the ten existing pins.
        assertEquals("10", SERVER.calls("GET", "/users").get(1).param("offset"));
        assertEquals(12, pins(activity).size());
    }

    @Test
    public void freshFixPinsMembersAndPinBalloonOpensProfile() {
        // No fix is cached, so the activity has to wait for a location update before it can ask
        // for members.
        EveryoneActivity activity = start();
        mLocations.simulateLocation(at(30.2672, -97.7431));
        // Nine pins are asserted for the seed's members alone, since this test adds none.
        waitFor(() -> pins(activity).size() == 9);

        // Tapping pin 0 shows its balloon as the map's first child view and recentres the map. The
        // exact centre latitude asserted is 30265000 E6.
        pins(activity).onTap(0);
        MapView map = activity.getMapView();
        View balloon = map.getChildAt(0);
        assertEquals(View.VISIBLE, balloon.getVisibility());
        assertEquals("Olivia Davis", text(balloon, R.id.balloon_item_title));
        assertEquals(30265000, map.getMapCenter().getLatitudeE6());

        // A click on the balloon itself opens the same profile screen as a list row, with user_id
        // 8.
        balloon.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(8, profile.getLongExtra("user_id", -1));
    }

    @Test
    public void typedAddressWhenLocationIsOffFindsMembersNearIt() {
        // With the provider off, the activity asks at start-up whether to open location settings.
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        EveryoneActivity activity = start();
        // The negative button declines settings and leads to a prompt for a typed address.
        click(DialogInterface.BUTTON_NEGATIVE);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("Round Rock, TX");
        click(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> pins(activity).size() > 0);
        // The typed text is sent unchanged as the address parameter, and the first pin holds user
        // 7.
        assertEquals("Round Rock, TX", SERVER.calls("GET", "/users").get(0).param("address"));
        assertEquals(7, pins(activity).getItem(0).getUser().getId()); // the nearest to Round Rock
    }

    // rules the jobs rest on

    @Test
    public void emptyFirstPageSaysNoOneWasFoundAndLeavesMapOnTheMembersLocation() {
        // A fix with no members near it, so the first page comes back empty.
        mLocations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(29.7604, -95.3698)); // Houston
        EveryoneActivity activity = start();
        // A count of 2 means the adapter holds no member rows.
        waitFor(() -> ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount() == 2);
        GeoPoint center = activity.getMapView().getMapCenter();
        // With no pins to span, the map centres exactly on the member's own fix (29.7604 becomes
        // 29760400 E6) at zoom 15, and a toast reports that no one was found.
        assertEquals(29760400, center.getLatitudeE6());
        assertEquals(-95369800, center.getLongitudeE6());
        assertEquals(15, activity.getMapView().getZoomLevel());
        assertEquals(activity.getString(R.string.everyone_no_people_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returningFromLocationSettingsLooksUpTheLocationAgain() {
        // Location off at start, so the settings question appears.
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        EveryoneActivity activity = start();
        // The positive button opens location settings for a result.
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The provider is turned on and a fix cached while the settings screen is open.
        mLocations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        mLocations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(30.2672, -97.7431));
        // Even a RESULT_CANCELED from settings sets off a new lookup, which finds the cached fix
        // and fills nine pins.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        waitFor(() -> pins(activity).size() == 9);
    }
}
