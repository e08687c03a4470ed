/*
 * Covers the invite screens end to end under Robolectric. For the hub, a fake contacts provider
 * answers the picker's follow-up queries, and the test checks the chooser intents built for SMS
 * and email. For LinkedIn, the tests open the connections list, filter it and launch the compose
 * screen for a result. They play the compose screen themselves through send, then feed RESULT_OK
 * back so the list marks invitees, and verify the recorded POSTs and store arrays. The last two
 * tests check the compose and share screens: one sends the prefilled post, and a blank message is
 * neither posted, tracked nor allowed to close either screen.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.apps.analytics.easytracking.EasyTracker;
import com.ixnovio.canwenetwork.model.Invitee;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import cws.Call;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each LinkedIn test signs in before it reaches the network, and every check of the server's side
 * goes through SERVER's recorded calls and store arrays.
 */
public class InviteTest extends AppTestCase {

    /** The phone's contacts: contact 42 has an email address and a number, 7 has neither. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers both the email and the phone queries with one single-column cursor, named for
         * whichever of the two URIs was asked. Only the selection argument "42" gets a row, so any
         * other contact yields an empty cursor. The query expects at least one selection argument
         * and reads args[0] without a null check.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            boolean email = uri.equals(Email.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(new String[] {email ? Email.DATA : Phone.NUMBER});
            if ("42".equals(args[0])) {
                cursor.addRow(new Object[] {email ? "ann@example.com" : "+15125550100"});
            }
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the remaining overrides exist only to
         * satisfy ContentProvider and do nothing.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Resolves a string resource through the test context, so expected texts follow the app's
     * resources rather than literals.
     */
    private static String string(int id) {
        return context().getString(id);
    }

    /** Picks this contact in the picker the hub opened, and returns the dialog it shows, if any. */
    private static AlertDialog pick(InviteActivity hub, String contactId) {
        // Tapping the contacts button must launch ACTION_PICK on the contacts URI for a result.
        // The result is then delivered as a contact URI ending in the given id, which makes the
        // hub run its email and phone queries.
        hub.findViewById(R.id.contacts_button).performClick();
        IntentForResult picker = shadowOf(hub).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());
        shadowOf(hub).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
        // This is the latest dialog shown so far, so callers reset ShadowAlertDialog first when
        // they need null to mean that nothing was shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A finger's swipe from x 100 to x 320 at this height. */
    static void swipeRight(Activity screen, float y) {
        // All three events use downTime and eventTime 0 and metaState 0. Down lands at x 100,
        // while move and up land at x 320 at the same height.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 100 : 320, y, 0));
        }
    }

    /**
     * Both invite paths wrap their target in a chooser, so the real intent is read from the
     * chooser's EXTRA_INTENT.
     */
    private static Intent chosen(InviteActivity hub) {
        Intent chooser = shadowOf(hub).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void hubInvitesAContactByTextOrEmailAndOpensLinkedInAndShare() {
        // Registers the fake provider under the contacts authority so the hub's queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        InviteActivity hub = Robolectric.buildActivity(InviteActivity.class).setup().get();

        AlertDialog dialog = pick(hub, "42");
        // Contact 42 offers two choices, with the email address at index 0 and the number at index
        // 1.
        assertEquals(2, shadowOf(dialog).getItems().length);
        assertEquals("ann@example.com", shadowOf(dialog).getItems()[0]);
        // Choosing the number yields an ACTION_VIEW intent on an sms: URI with the default text in
        // sms_body.
        shadowOf(dialog).clickOnItem(1);
        Intent sms = chosen(hub);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+15125550100", sms.getDataString());
        assertEquals(string(R.string.addressbook_invite_text_default_message), sms.getStringExtra("sms_body"));

        // Choosing the email address yields ACTION_SEND with that address as the first EXTRA_EMAIL
        // entry and the default subject and body.
        shadowOf(pick(hub, "42")).clickOnItem(0);
        Intent email = chosen(hub);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("ann@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(string(R.string.addressbook_invite_email_default_subject),
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(string(R.string.addressbook_invite_email_default_message),
                email.getStringExtra(Intent.EXTRA_TEXT));

        // a contact with neither gets a toast instead of the dialog
        ShadowAlertDialog.reset();
        assertEquals(null, pick(hub, "7"));
        assertEquals(string(R.string.no_email_phone), ShadowToast.getTextOfLatestToast());

        // The LinkedIn and share buttons each start their screen directly, with no chooser in
        // between.
        hub.findViewById(R.id.linked_in_button).performClick();
        assertEquals(InviteLinkedInActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        hub.findViewById(R.id.share).performClick();
        assertEquals(ShareActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());

        // a right swipe over the hub's empty lower part opens the menu
        swipeRight(hub, 420);
        // The test reads mMenuOpen straight from the activity, so that field must stay reachable
        // from this package.
        assertTrue(hub.mMenuOpen);
    }

    private static ListView openConnections() {
        InviteLinkedInActivity screen = Robolectric.buildActivity(InviteLinkedInActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.invite_list);
        // the seed's member 1 has 9 members and 20 people not on the app among the connections
        waitFor(() -> list.getAdapter().getCount() == 20);
        return list;
    }

    /** Sends the invite the compose screen was opened for, as the user would, and gives it back. */
    private static InviteMessageActivity send(IntentForResult compose) {
        // The compose screen is built from the very intent the caller launched, so it sees the
        // same extras, such as linkedin_id or invite_all.
        InviteMessageActivity screen = Robolectric.buildActivity(InviteMessageActivity.class, compose.intent)
                .setup().get();
        screen.findViewById(R.id.right_button).performClick();
        // The right button sends the message. The screen finishes only once the send is done, and
        // it must leave RESULT_OK for the caller.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return screen;
    }

    @Test
    public void linkedInConnectionsSearchInviteOneAndInviteAll() throws Exception {
        signIn(true);
        // a LinkedIn connect from a profile first: the stand-in keeps one shape for every invite
        SendMessageActivity connect = Robolectric.buildActivity(SendMessageActivity.class, new Intent()
                .putExtra(SendMessageActivity.KEY_USER_DATA, MessagesTest.userData(5))
                .putExtra(SendMessageActivity.KEY_LI_CONNECT, true)).setup().get();
        // Sending the connect request first adds one entry to the store's li_invites before the
        // connections list is opened.
        connect.findViewById(R.id.right_button).performClick();
        waitFor(connect::isFinishing);
        ListView list = openConnections();
        InviteLinkedInActivity screen = (InviteLinkedInActivity) list.getContext();

        ((EditText) screen.findViewById(R.id.search)).setText("BRIGHTline");
        // Typing the query narrows the 20 connections to 3 rows.
        waitFor(() -> list.getAdapter().getCount() == 3);

        // getView with no recycled view builds row 1 afresh, so its state reflects the adapter's
        // current data.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.invite).performClick();
        IntentForResult compose = shadowOf(screen).getNextStartedActivityForResult();
        // The row's invite button passes that connection's LinkedIn id to the compose screen.
        assertEquals("li-102", compose.intent.getStringExtra("linkedin_id"));
        send(compose);
        // The single send carries the chosen id as recipient_id plus the default subject and
        // message.
        Call call = waitForCalls("POST", "/social/message/linkedin", 1).get(0);
        assertEquals("li-102", call.param("recipient_id"));
        assertEquals(string(R.string.linkedin_invite_default_subject), call.param("subject"));
        assertEquals(string(R.string.linkedin_invite_default_message), call.param("message"));
        // Only the RESULT_OK handed back to the list screen marks the row. The row is built again
        // to see the check mark shown and the invite button hidden.
        shadowOf(screen).receiveResult(compose.intent, Activity.RESULT_OK, null);
        row = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check_mark).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.invite).getVisibility());

        // Invite all goes through the same compose screen, but it posts to the /all endpoint
        // instead.
        screen.findViewById(R.id.invite_all_btn).performClick();
        compose = shadowOf(screen).getNextStartedActivityForResult();
        send(compose);
        waitForCalls("POST", "/social/message/linkedin/all", 1);
        shadowOf(screen).receiveResult(compose.intent, Activity.RESULT_OK, null);
        // The local record holds all 20 connections as invited.
        assertEquals(20, new SharedPrefsManager(screen).getAllInvitedLIUsers().size());
        // the stand-in recorded the other 19, so a new visit shows everyone invited
        JSONArray invites = SERVER.store().array("li_invites");
        // The count is 1 from the connect + 1 single invite + the other 19 = 21.
        assertEquals(21, invites.length());
        // A fresh visit rebuilds the list from the server, and every one of its 20 items is marked
        // invited.
        ListView again = openConnections();
        for (int i = 0; i < 20; i++) {
            assertTrue(((Invitee) again.getAdapter().getItem(i)).isInvited());
        }
    }

    @Test
    public void shareRecordsThePrefilledPost() throws Exception {
        // The share screen comes up prefilled, and its right button posts the text as it stands.
        signIn(false);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        share.findViewById(R.id.right_button).performClick();
        waitFor(share::isFinishing);
        assertEquals(string(R.string.share_success), ShadowToast.getTextOfLatestToast());
        JSONArray shares = SERVER.store().array("shares");
        assertEquals(1, shares.length());
        // The stored share holds exactly the default message, so the prefill was sent without
        // change.
        assertEquals(string(R.string.linkedin_share_default_message), shares.getJSONObject(0).getString("message"));
    }

    @Test
    public void anEmptyMessageIsNeitherSentNorCountedAsSent() {
        signIn(false);
        int events = EasyTracker.getTracker().getEvents().size();
        // invite_all is set so the compose screen has a target without any linkedin_id.
        Intent intent = new Intent(context(), InviteMessageActivity.class).putExtra("invite_all", true);
        InviteMessageActivity compose = Robolectric.buildActivity(InviteMessageActivity.class, intent).setup().get();
        ((EditText) compose.findViewById(R.id.msg_input)).setText("  ");
        compose.findViewById(R.id.right_button).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        ((EditText) share.findViewById(R.id.msg_input)).setText("");
        share.findViewById(R.id.right_button).performClick();

        // Each screen shows the same non-empty-message toast once, for a total of two.
        assertEquals(string(R.string.non_empty_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        // The tracker's event count is unchanged, so a rejected send is not counted as sent.
        assertEquals(events, EasyTracker.getTracker().getEvents().size());
        // Pending main-thread work runs before the check, so a delayed finish or request would
        // show up here.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!compose.isFinishing() && !share.isFinishing());
        // No call of any kind reached the server.
        assertEquals(0, SERVER.calls().size());
    }
}
