/*
 * Robolectric tests cover the thread list in MessagesActivity, ConversationActivity,
 * ChooseConnectActivity, SendMessageActivity and GCMIntentService message pushes against SERVER's
 * seeded store. settle polls through AppTestCase.waitFor and advances the main looper 200 ms per
 * poll, so delayed work posted by the screens runs while HTTP answers arrive. listOf waits for a
 * screen's list adapter to reach an expected count. The tests assert on recorded requests from
 * SERVER.calls and waitForCalls, on rows drawn with adapter.getView, on intents started by the
 * shadow activity, and on what UsersDBHelper stored.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.ixnovio.canwenetwork.activities.impl.ConversationActivity;
import com.ixnovio.canwenetwork.activities.impl.MessagesActivity;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.IThreadSummary;
import com.ixnovio.canwenetwork.model.User;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import cws.Call;
import cws.MessagesRoutes;
import cws.Store;

import flexjson.JSONSerializer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Messages, conversations, connect and compose, and message pushes (issue 7). */
public class MessagesTest extends AppTestCase {

    /** Like waitFor, and lets the main looper's clock run too (the screens post delayed work). */
    static void settle(BooleanSupplier condition) {
        waitFor(() -> {
            // Advancing the looper clock inside the condition means each poll both runs due posts
            // and checks the result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        });
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass replaces any component already on the intent, so one intent can be reused for
        // another activity class.
        return Robolectric.buildActivity(type, intent.setClass(context(), type)).setup().get();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The member as a profile screen hands it on (a profile carries a distance and rating). */
    static String userData(long id) throws Exception {
        // The store's member is copied before distance and rating are added, so the store itself
        // stays unchanged. flexjson then serializes the whole User.
        return new JSONSerializer().deepSerialize(new User(Store.copy(SERVER.store().member(id))
                .put("distance", 1200).put("overall_rating", 0.5)));
    }

    static ListAdapter listOf(Activity activity, int count) {
        ListView list = activity.findViewById(R.id.list);
        // Both parts are needed: the adapter can be set before the server's rows arrive, and the
        // count then changes.
        settle(() -> null != list.getAdapter() && list.getAdapter().getCount() == count);
        return list.getAdapter();
    }

    @Test
    public void threadsShowNewestFirstAndARowOpensItsConversation() {
        signIn(true);
        MessagesActivity activity = open(MessagesActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.list);
        // The seed gives three threads, newest first.
        ListAdapter adapter = listOf(activity, 3);

        View first = adapter.getView(0, null, list);
        assertEquals("PRIYA SHAH", text(first, R.id.user));
        assertEquals("Sounds good, Tuesday works.", text(first, R.id.message));
        assertEquals(1, ((IThreadSummary) adapter.getItem(0)).getNumMsgsUnread().intValue());
        assertEquals("MARCUS LEE", text(adapter.getView(1, null, list), R.id.user));
        // an event sends messages too
        assertEquals(1L, ((IThreadSummary) adapter.getItem(2)).getOtherUser().getEvent_id().longValue());

        // Tapping a thread passes the member's id and the name in its stored case. The row shows
        // the name upper-cased.
        list.performItemClick(first, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2L, started.getLongExtra(ConversationActivity.KEY_USER_ID, -1));
        assertEquals("Priya Shah", started.getStringExtra(ConversationActivity.KEY_USER_NAME));
    }

    @Test
    public void searchListsTheMatchingThreadsAndCancelBringsAllBack() {
        signIn(true);
        MessagesActivity activity = open(MessagesActivity.class, new Intent());
        listOf(activity, 3);

        EditText search = activity.findViewById(R.id.search_input);
        search.setText("greenleaf");
        // The search action must send GET /threads with the typed text as the query parameter, and
        // only one thread matches.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListAdapter adapter = listOf(activity, 1);
        assertEquals("Marcus", ((IThreadSummary) adapter.getItem(0)).getOtherUser().getFirstName());
        assertTrue(SERVER.calls("GET", "/threads").stream().anyMatch(c -> "greenleaf".equals(c.param("query"))));
        // a message that comes in meanwhile leaves the search's results on the screen
        context().sendBroadcast(new Intent(GCMIntentService.MESSAGE_RECEIVED));
        // A fixed wait: the condition holds only after 1.5 s of wall-clock time, while the looper
        // keeps running any refresh the broadcast triggers.
        long end = System.currentTimeMillis() + 1500;
        settle(() -> System.currentTimeMillis() > end);
        assertEquals(1, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());

        // Cancel must clear the input and bring back all three threads.
        activity.findViewById(R.id.cancel).performClick();
        listOf(activity, 3);
        assertEquals("", search.getText().toString());
    }

    /** A search begun while the threads are still on their way lists only what it found. */
    @Test
    public void aSearchBegunWhileTheThreadsLoadListsOnlyItsResults() {
        signIn(true);
        MessagesActivity activity;
        // the stand-in answers under its own lock: hold it until the search has been asked for
        synchronized (SERVER) {
            activity = open(MessagesActivity.class, new Intent());
            ListView list = activity.findViewById(R.id.list);
            // The adapter appears while the thread request is still blocked on SERVER's lock, so
            // the search starts before any threads have loaded. Both answers arrive only after the
            // lock is released.
            settle(() -> null != list.getAdapter());
            EditText search = activity.findViewById(R.id.search_input);
            search.setText("greenleaf");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        ListAdapter adapter = listOf(activity, 1);
        assertEquals("Marcus", ((IThreadSummary) adapter.getItem(0)).getOtherUser().getFirstName());
    }

    @Test
    public void conversationShowsTheThreadMarksItReadAndSends() throws Exception {
        signIn(true);
        ConversationActivity activity = open(ConversationActivity.class, new Intent()
                .putExtra(ConversationActivity.KEY_USER_ID, 2L)
                .putExtra(ConversationActivity.KEY_USER_NAME, "Priya Shah"));
        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = listOf(activity, 3);
        assertEquals("Hi Alex, great to meet you at the meetup!",
                text(adapter.getView(0, null, list), R.id.message));
        // Opening the conversation marks its messages read with PUT, which the store shows on
        // message 503.
        waitForCalls("PUT", "/user/2/messages", 1);
        assertTrue(SERVER.store().find("messages", 503).getBoolean("read"));

        ((EditText) activity.findViewById(R.id.msg_input)).setText("See you on Tuesday");
        activity.findViewById(R.id.msg_send).performClick();
        // The sent message is added to the list at once, before the POST is answered, so the count
        // becomes 4 immediately.
        assertEquals(4, adapter.getCount());
        Call post = waitForCalls("POST", "/messages", 1).get(0);
        assertEquals("2", post.param("recipient_id"));
        assertEquals("See you on Tuesday", post.param("text"));
        // The new row's time shows the sending string until the server confirms the message.
        settle(() -> !text(adapter.getView(3, null, list), R.id.message_time)
                .equals(activity.getString(R.string.sending)));

        // the other member's avatar opens their profile
        adapter.getView(0, null, list).findViewById(R.id.icon).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2L, profile.getLongExtra("user_id", -1));
    }

    /** The copy kept on the device grows by about a message a send and reads back when the server fails. */
    @Test
    public void theStoredConversationShowsWhenTheServerFails() throws Exception {
        signIn(true);
        Intent intent = new Intent(context(), ConversationActivity.class)
                .putExtra(ConversationActivity.KEY_USER_ID, 2L)
                .putExtra(ConversationActivity.KEY_USER_NAME, "Priya Shah");
        ActivityController<ConversationActivity> first = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        ListView list = first.get().findViewById(R.id.list);
        listOf(first.get(), 3);
        int[] stored = new int[3];
        // stored[0] is the saved conversation's length before any send, and stored[1] and
        // stored[2] are its lengths after each send. Row 2 + i is each new message, following the
        // three seeded rows.
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                ((EditText) first.get().findViewById(R.id.msg_input)).setText("Message " + i);
                first.get().findViewById(R.id.msg_send).performClick();
                int row = 2 + i;
                settle(() -> !text(list.getAdapter().getView(row, null, list), R.id.message_time)
                        .equals(first.get().getString(R.string.sending)));
            }
            stored[i] = new UsersDBHelper(context()).getUser(2).getConversation().length();
        }
        // The second send must add less than twice what the first did, so the stored text grows by
        // about one message per send rather than being written again in full.
        assertTrue(stored[2] - stored[1] < 2 * (stored[1] - stored[0]));
        first.pause().stop().destroy();

        // The reopened screen's request fails, so its rows must come from the copy saved on the
        // device.
        SERVER.failNext("GET", "/user/2/messages", 500);
        ConversationActivity again = open(ConversationActivity.class, intent);
        // Two GETs in total: the first screen's request and the failed one.
        waitForCalls("GET", "/user/2/messages", 2);
        assertEquals("Message 2", text(listOf(again, 5).getView(4, null, again.findViewById(R.id.list)), R.id.message));
    }

    @Test
    public void connectSendsTheChosenMessageAndTheThreadShowsInMessages() throws Exception {
        signIn(true);
        // Daniel wrote first, and his conversation is stored on the device
        MessagesRoutes.post(SERVER.store(), 5, 1, "Hello Alex");
        open(ConversationActivity.class, new Intent().putExtra(ConversationActivity.KEY_USER_ID, 5L)
                .putExtra(ConversationActivity.KEY_USER_NAME, "Daniel"));
        // Waits until the device has stored member 5 with that message, so the later send must
        // keep it.
        settle(() -> null != new UsersDBHelper(context()).getUser(5)
                && new UsersDBHelper(context()).getUser(5).getConversation().contains("Hello Alex"));
        ChooseConnectActivity choose = open(ChooseConnectActivity.class,
                new Intent().putExtra(ChooseConnectActivity.KEY_USER, userData(5)));
        LinearLayout options = choose.findViewById(R.id.connect_options);
        // The chooser lists 14 options, and child 4 starts the compose screen with a prefilled
        // message.
        assertEquals(14, options.getChildCount());
        options.getChildAt(4).performClick();
        Intent compose = shadowOf(choose).getNextStartedActivity();

        SendMessageActivity send = open(SendMessageActivity.class, compose);
        String message = text(send.getWindow().getDecorView(), R.id.msg_input);
        assertTrue(message, message.startsWith("Hi Daniel, I have an opportunity"));
        // Sending posts to /messages for member 5. The screen then finishes with RESULT_OK after
        // saving the text with the earlier message.
        send.findViewById(R.id.right_button).performClick();
        Call post = waitForCalls("POST", "/messages", 1).get(0);
        assertEquals("5", post.param("recipient_id"));
        settle(send::isFinishing);
        String stored = new UsersDBHelper(context()).getUser(5).getConversation();
        assertTrue(stored, stored.contains("Hello Alex") && stored.contains("I have an opportunity"));
        assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
        // The chooser finishes once compose reports success.
        shadowOf(choose).receiveResult(compose, Activity.RESULT_OK, null);
        assertTrue(choose.isFinishing());

        // The thread list now has four threads, with member 5's newest first.
        ListAdapter threads = listOf(open(MessagesActivity.class, new Intent()), 4);
        assertEquals(5, ((IThreadSummary) threads.getItem(0)).getOtherUser().getId());
    }

    @Test
    public void composeSendsALinkedInInviteAndFeedbackButNoEmptyMessage() throws Exception {
        signIn(true);
        SendMessageActivity invite = open(SendMessageActivity.class, new Intent()
                .putExtra(SendMessageActivity.KEY_USER_DATA, userData(5))
                .putExtra(SendMessageActivity.KEY_LI_CONNECT, true));
        // With KEY_LI_CONNECT set, sending posts the prefilled invite, which names the member, to
        // the invite route instead of /messages.
        invite.findViewById(R.id.right_button).performClick();
        Call call = waitForCalls("POST", "/social/invite/linkedin", 1).get(0);
        assertEquals("5", call.param("recipient_id"));
        assertTrue(call.param("message").contains("Daniel"));
        settle(invite::isFinishing);

        SendMessageActivity feedback = open(SendMessageActivity.class,
                new Intent().putExtra(SendMessageActivity.KEY_FEEDBACK, true));
        // An empty feedback message shows the non_empty_msg toast and posts nothing, which the
        // final count of one /feedback call confirms.
        feedback.findViewById(R.id.right_button).performClick();
        assertEquals(feedback.getString(R.string.non_empty_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) feedback.findViewById(R.id.msg_input)).setText("Love the map");
        feedback.findViewById(R.id.right_button).performClick();
        assertEquals("Love the map", waitForCalls("POST", "/feedback", 1).get(0).param("body"));
        settle(feedback::isFinishing);
        assertEquals(1, SERVER.calls("POST", "/feedback").size());
    }

    @Test
    public void registrationSendsTheDeviceTokenToTheServer() {
        signIn(true);
        // Registration starts a service whose intent is handed to GCMIntentService. The token
        // posted to /devices must equal the id that GCMRegistrar stored.
        GCMRegistrar.register(context(), MatchesActivity.GCM_SENDER_ID);
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);

        Call post = waitForCalls("POST", "/devices", 1).get(0);
        assertEquals(GCMRegistrar.getRegistrationId(context()), post.param("token"));
        settle(() -> new SharedPrefsManager(context()).getGCMRegistered());
    }

    @Test
    public void aMessagePushFetchesTheSenderBroadcastsAndNotifies() throws Exception {
        signIn(true);
        JSONObject message = MessagesRoutes.messageJson(SERVER.store(),
                MessagesRoutes.post(SERVER.store(), 6, 1, "Are you at the conference?"));
        boolean[] heard = {false};
        // Records whether MESSAGE_RECEIVED was broadcast, using a one-element array so the
        // anonymous receiver can set it.
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                heard[0] = true;
            }
        }, new IntentFilter(GCMIntentService.MESSAGE_RECEIVED));

        // Member 6 is not yet stored on the device, so handling this push must fetch /profile/6
        // before notifying.
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class,
                new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("type", "messages")
                .putExtra("payload", message.toString())).create().startCommand(0, 1);
        // close behind it, a message from another member this device hasn't stored either
        JSONObject second = MessagesRoutes.messageJson(SERVER.store(),
                MessagesRoutes.post(SERVER.store(), 5, 1, "Coffee after the talk?"));
        int secondId = (int) second.getLong("id");
        // A second push to the same service before the first is handled must also produce its own
        // notification.
        service.withIntent(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("type", "messages")
                .putExtra("payload", second.toString())).startCommand(0, 2);

        waitForCalls("GET", "/profile/6", 1);
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        int id = (int) message.getLong("id");
        // Notifications are looked up by message id, so each message gets its own.
        settle(() -> heard[0] && null != shadowOf(manager).getNotification(id)
                && null != shadowOf(manager).getNotification(secondId));
        assertTrue(new UsersDBHelper(context()).userExists(6));
        Notification notification = shadowOf(manager).getNotification(id);
        assertEquals("Emma Brown", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Are you at the conference?",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open the conversation with the sender, member 6.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(6L, open.getLongExtra(ConversationActivity.KEY_USER_ID, -1));
    }

    /** With an exact multiple of 25 threads the last one shows, and paging stops. */
    @Test
    public void theLastOfTwentyFiveThreadsShows() throws Exception {
        // The 22 added threads plus the 3 seeded make exactly 25, one full page.
        for (int i = 0; i < 22; i++) {
            SERVER.store().array("members").put(new JSONObject().put("id", 1001 + i)
                    .put("first_name", "Guest").put("last_name", "No" + i).put("title", "Guest")
                    .put("profile_image", ""));
            MessagesRoutes.post(SERVER.store(), 1001 + i, 1, "Hello " + i);
        }
        signIn(true);
        MessagesActivity activity = open(MessagesActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = listOf(activity, 25);

        // The oldest thread, from an event, must appear as the last row, and that row shows no
        // loading view, since no further page is expected.
        settle(() -> "AUSTIN TECH MIXER".equals(text(adapter.getView(24, null, list), R.id.user)));
        assertEquals(View.GONE, adapter.getView(24, null, list).findViewById(R.id.loading_view)
                .getVisibility());
    }
}
