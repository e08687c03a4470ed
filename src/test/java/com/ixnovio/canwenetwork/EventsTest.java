package com.ixnovio.canwenetwork;

import static com.ixnovio.canwenetwork.EveryoneTest.advance;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.ixnovio.canwenetwork.db.EventsDBHelper;
import com.ixnovio.canwenetwork.model.Event;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Events (issue 6, jobs 2-4): the two tabs, an event's details with attendance, its attendees.
 */
public class EventsTest extends AppTestCase {

    /**
     * signIn(true) saves both the session cookie and the seed's member as the current user, as the
     * app does after a login.
     */
    @Before
    public void setUp() {
        signIn(true);
    }

    /**
     * Waits until the details container is visible, so callers read views already filled from the
     * answer; waitFor fails the test after ten seconds.
     */
    private static ActivityController<EventDetailsActivity> details(long id) {
        Intent intent = new Intent(context(), EventDetailsActivity.class).putExtra(EventDetailsActivity.KEY_EVENT_ID, id);
        ActivityController<EventDetailsActivity> controller = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup();
        waitFor(() -> controller.get().findViewById(R.id.event_details_container).getVisibility() == View.VISIBLE);
        return controller;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Looks up the id from the decor view, so any view in the window is found.
     */
    private static String text(EventDetailsActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static ListView list(EventsActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static boolean attending(long eventId) throws Exception {
        JSONArray ids = SERVER.store().find("events", eventId).getJSONArray("attendees");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getLong(i) == 1) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tabsListAllAndMyEventsHighlightUnseenAndRowOpensDetails() throws Exception {
        // Event 2 is marked seen beforehand, so only event 3's row should get the unread
        // background.
        new SharedPrefsManager(context()).saveEventsSeen(new JSONObject().put("2", true));
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        ListView all = list(activity, R.id.all_events_list);
        ListView mine = list(activity, R.id.my_events_list);
        // advance runs inside the condition, so it is called on every poll; waitFor itself only
        // idles the main looper.
        waitFor(() -> {
            advance(500);
            return all.getCount() == 3 && mine.getCount() == 1;
        });
        assertEquals("Design + Data Breakfast", ((Event) all.getItemAtPosition(2)).getTitle());
        assertEquals(R.drawable.row_selected_states, shadowOf(all.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.unread_row_selected_states, shadowOf(all.getChildAt(2).getBackground()).getCreatedFromResId());
        // Joined events are also kept in the local events table with their going flag set.
        assertTrue(new EventsDBHelper(context()).getEvent(1).getGoing()); // My Events kept in the table

        activity.findViewById(R.id.my_events_tab).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.tab_pager)).getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_events_indicator).getVisibility());

        // Row 2 is event 3, so the started details intent must carry id 3.
        all.performItemClick(all.getChildAt(2), 2, 2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(EventDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(3, opened.getLongExtra(EventDetailsActivity.KEY_EVENT_ID, -1));

        new SharedPrefsManager(context()).saveEventsSeen(new JSONObject().put("2", true).put("3", true));
        // Marks event 3 seen and then returns from the details, so the list redraws row 2 with the
        // normal background.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, null); // back from the details
        advance(100);
        assertEquals(R.drawable.row_selected_states, shadowOf(all.getChildAt(2).getBackground()).getCreatedFromResId());
        Intent message = new Intent(GCMIntentService.MESSAGE_RECEIVED);
        // Exactly one receiver must be registered for pushed messages while the events screen is
        // up.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(message).size());
    }

    @Test
    public void detailsShowEventOnMapAndJoiningIsSentOnLeavingAndReloadsMyEvents() throws Exception {
        // The events screen stays open, so the test can see its My Events tab reload after the
        // details screen is left.
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class).setup().get();
        waitFor(() -> list(events, R.id.my_events_list).getCount() == 1);
        ActivityController<EventDetailsActivity> controller = details(2);
        EventDetailsActivity activity = controller.get();
        assertEquals("Startup Pitch Night", text(activity, R.id.event_title));
        assertEquals("3 people networking here", text(activity, R.id.num_attendees));
        MapView map = activity.findViewById(R.id.map_view);
        assertEquals(30284900, map.getMapCenter().getLatitudeE6());
        assertEquals(1, map.getOverlays().size());
        CheckBox join = activity.findViewById(R.id.btn_join);
        assertEquals("JOIN", join.getText().toString());

        join.performClick();
        // The label changes at once, but the server still lacks the member until the details
        // screen stops.
        assertEquals("GOING", join.getText().toString());
        assertFalse(attending(2));
        // Stopping the details sends the POST; My Events then grows from one event to two.
        controller.pause().stop();
        waitForCalls("POST", "/event/2/attendees", 1);
        waitFor(() -> list(events, R.id.my_events_list).getCount() == 2);
        assertTrue(attending(2));
    }

    @Test
    public void attendeesListOthersWithTheirMatchAndRowOpensProfile() {
        EventDetailsActivity event = details(1).get();
        event.findViewById(R.id.num_attendees).performClick();
        Intent intent = shadowOf(event).getNextStartedActivity();
        EventAttendeesActivity activity = Robolectric.buildActivity(EventAttendeesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.event_attendees);
        waitFor(() -> list.getCount() == 4); // members 2, 3, 4 and 7; the member is left out
        for (int i = 0; i < 4; i++) {
            assertTrue(((User) list.getItemAtPosition(i)).getId() != 1);
        }
        advance(100);
        assertTrue(text(list.getChildAt(0), R.id.percentage).matches("\\d+%"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(((User) list.getItemAtPosition(0)).getId(), profile.getLongExtra("user_id", -1));
    }

    // rules the jobs rest on

    @Test
    public void storedCopyStaysWhileUnchangedAndLeavingOnlySendsAChange() throws Exception {
        Event stored = new Event();
        stored.setId(1);
        stored.setTitle("Stored title");
        stored.setImage("");
        stored.setNumAttendees(5);
        stored.setGoing(true);
        stored.setLastModified(SERVER.store().find("events", 1).getString("last_modified"));
        new EventsDBHelper(context()).insertEvent(stored);

        ActivityController<EventDetailsActivity> controller = details(1);
        EventDetailsActivity activity = controller.get();
        // The banner hides once the answer is in; checking earlier could see the stored copy
        // before the request has even gone out.
        waitFor(() -> null == activity.mBannerManager.getVisibleType()); // the answer is in
        assertEquals(stored.getLastModified(), SERVER.calls("GET", "/event/1").get(0).param("last_modified"));
        assertEquals("Stored title", text(activity, R.id.event_title)); // the answer was {}
        assertTrue(((CheckBox) activity.findViewById(R.id.btn_join)).isChecked());

        // Leaving without touching the button must send no DELETE, since attendance did not
        // change.
        controller.pause().stop();
        advance(100);
        assertEquals(0, SERVER.calls("DELETE", "/event/1/attendees").size());

        // Unchecking the join button and leaving sends one DELETE. The event is then removed from
        // the local table and dropped from the server's attendees.
        controller.restart().resume();
        activity.findViewById(R.id.btn_join).performClick();
        controller.pause().stop();
        waitForCalls("DELETE", "/event/1/attendees", 1);
        waitFor(() -> null == new EventsDBHelper(context()).getEvent(1));
        assertFalse(attending(1));
    }
}
