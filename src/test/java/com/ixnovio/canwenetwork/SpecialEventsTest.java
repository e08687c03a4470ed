/*
 * Checks how the app handles the special event seeded as row 1 of the store's special_events:
 * arriving in a server answer, arriving in a GCM push, shown on its own SpecialEventActivity, and
 * after its end date. Each arrival is traced three ways: the PUT to /specialevent/1 with
 * received=true, one system notification titled with the event's label, and the event list kept by
 * SharedPrefsManager. Waits go through MessagesTest.settle, which polls a condition.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.google.android.gcm.GCMBaseIntentService;
import com.ixnovio.canwenetwork.activities.impl.MessagesActivity;
import com.ixnovio.canwenetwork.activities.impl.SpecialEventActivity;
import com.ixnovio.canwenetwork.adapters.impl.MenuAdapter;
import com.ixnovio.canwenetwork.model.ISpecialEvent;
import com.ixnovio.canwenetwork.specialevents.impl.SpecialEventManager;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import cws.SpecialEventRoutes;
import cws.Store;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Special events: in answers, in pushes, on their own screen, and their expiry (issue 9). */
public class SpecialEventsTest extends AppTestCase {

    /**
     * Robolectric's shadow of this manager lists every notification the app posts, which
     * notified() reads.
     */
    private final NotificationManager mNotifications =
            context().getSystemService(NotificationManager.class);

    private static List<ISpecialEvent> stored() {
        return new SharedPrefsManager(context()).getSpecialEvents();
    }

    /** Waits for the event's notification and returns the intent it opens. */
    private Intent notified() {
        // The wait is for exactly one notification; a second one posted for the same event would
        // keep the count from settling at 1.
        MessagesTest.settle(() -> shadowOf(mNotifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(mNotifications).getAllNotifications().get(0);
        assertEquals("Austin Tech Week",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // getSavedIntent unwraps the intent held by the notification's PendingIntent, which the
        // tests then check or launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private void push() throws Exception {
        String event = SpecialEventRoutes.eventJson(SERVER, SERVER.store().find("special_events", 1),
                240).toString();
        // GCMBaseIntentService hands a RECEIVE intent to the app's onMessage, so the extras here
        // act as the push's data.
        Robolectric.buildService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_RECEIVE)
                .putExtra("type", "special_events").putExtra("payload", event))
                .create().startCommand(0, 1);
    }

    @Test
    public void anEventInAnAnswerIsStoredNotifiedReportedAndGlowsInTheMenu() {
        signIn(true);
        // Opening MessagesActivity makes a request whose answer carries the event.
        MessagesTest.open(MessagesActivity.class, new Intent());

        assertEquals("true", waitForCalls("PUT", "/specialevent/1", 1).get(0).param("received"));
        Intent open = notified();
        assertEquals(SpecialEventActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1L, open.getLongExtra("id", -1));
        MessagesTest.settle(() -> stored().size() == 1);

        MessagesActivity next = MessagesTest.open(MessagesActivity.class, new Intent());
        ListView menu = next.findViewById(R.id.menu_list);
        // The event is added as the last menu row, labelled with its name; the menu is read from a
        // newly opened screen.
        MessagesTest.settle(() -> "Austin Tech Week".equals(((MenuAdapter.MenuItem) menu.getAdapter()
                .getItem(menu.getAdapter().getCount() - 1)).getLabel()));
        // A new event sets an animation on the menu button's glow view.
        MessagesTest.settle(() -> null != next.findViewById(R.id.menu_button_glow).getAnimation());
    }

    @Test
    public void theEventScreenShowsItsPageStopsTheGlowAndClosesOnTheCloseLink() throws Exception {
        signIn(true);
        push();
        Intent open = notified();
        MessagesTest.settle(() -> stored().size() == 1);

        SpecialEventActivity screen = Robolectric.buildActivity(SpecialEventActivity.class, open)
                .setup().get();
        WebView web = screen.findViewById(R.id.special_event_web_view);
        MessagesTest.settle(() -> null != shadowOf(web).getLastLoadedUrl());
        assertEquals(SERVER.baseUrl() + "/specialevent/1/page", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        browse(web, client, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        // Once the page has loaded, the stored event is no longer new and the glow's animation is
        // cleared.
        MessagesTest.settle(() -> !stored().get(0).getIsNew()
                && null == screen.findViewById(R.id.menu_button_glow).getAnimation());

        // The app handles the close link itself: shouldOverrideUrlLoading returns true and the
        // screen finishes.
        assertTrue(client.shouldOverrideUrlLoading(web, "canwe://CLOSE_WINDOW"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSpecialEventPushIsStoredNotifiedAndReportedSeen() throws Exception {
        signIn(true);
        push();
        assertEquals("true", waitForCalls("PUT", "/specialevent/1", 1).get(0).param("received"));
        notified();
        MessagesTest.settle(() -> stored().size() == 1);
        assertEquals("Austin Tech Week", stored().get(0).getLabel());
    }

    @Test
    public void anExpiredEventDropsOut() throws Exception {
        // The event ends 3 s from now; the sleep below lasts until one second past that end, or
        // not at all if that time has already passed.
        long end = System.currentTimeMillis() + 3000;
        SERVER.store().find("special_events", 1).put("end_date", Store.date(end));
        signIn(true);
        push();
        MessagesTest.settle(() -> stored().size() == 1);
        Thread.sleep(Math.max(0, end + 1000 - System.currentTimeMillis()));

        List<ArrayList<ISpecialEvent>> loaded = new ArrayList<ArrayList<ISpecialEvent>>();
        // getEvents reports through its callback; the first report must already leave out the
        // expired event, and the stored list is pruned as well.
        new SpecialEventManager(context()).getEvents(events -> loaded.add(events));
        MessagesTest.settle(() -> !loaded.isEmpty());
        assertTrue(loaded.get(0).isEmpty());
        MessagesTest.settle(() -> stored().isEmpty());
        // The event was still reported received before it expired.
        assertFalse(SERVER.calls("PUT", "/specialevent/1").isEmpty());
    }
}
