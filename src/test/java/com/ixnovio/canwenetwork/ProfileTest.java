/*
 * Tests another member's profile screen and the screens it opens: loading from the stored copy and
 * then the server, connect, block, LinkedIn connect, shared items, shared events and all
 * recommendations. The static helpers profile, commonality and started are package-private so
 * other tests can reuse them. profile builds the activity, waits for the n-th GET /profile/{id}
 * and for the main content to show, and then idles the main looper. run and text come from
 * MatchesTest, and the block test starts from MatchesTest.openMatches. Data is seeded or changed
 * through SERVER.store before sign-in or between openings, and SERVER.failNext forces one error
 * reply.
 */
package com.ixnovio.canwenetwork;

import static com.ixnovio.canwenetwork.MatchesTest.run;
import static com.ixnovio.canwenetwork.MatchesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixnovio.canwenetwork.activities.impl.ConversationActivity;
import com.ixnovio.canwenetwork.db.UsersDBHelper;
import com.ixnovio.canwenetwork.model.Commonality;
import com.ixnovio.canwenetwork.model.Event;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 5, jobs 3 and 4: a member's profile, its actions, shared items, shared events, recommendations. */
public class ProfileTest extends AppTestCase {

    /** The profile of this member, once the stand-in's answer (the n-th profile call) has arrived. */
    static ProfileActivity profile(Intent intent, int nthCall) {
        // setup drives create, start and resume.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // nthCall counts every GET to this profile path made so far in the test, so a second
        // opening passes 2. user_id falls back to 0 when the extra is missing.
        waitForCalls("GET", "/profile/" + intent.getLongExtra("user_id", 0), nthCall);
        run(() -> p.findViewById(R.id.profile_main_content).getVisibility() == View.VISIBLE);
        // Idling after the content shows lets callbacks queued behind it finish before the
        // assertions read the views.
        shadowOf(Looper.getMainLooper()).idle();
        return p;
    }

    static ProfileActivity profile(long id, int nthCall) {
        // Overload that builds the intent with only the user_id extra.
        return profile(new Intent(context(), ProfileActivity.class).putExtra("user_id", id), nthCall);
    }

    /** The row of this headline among the profile's shared items. */
    static View commonality(ProfileActivity p, String headline) {
        // Rows without a label view are skipped. The first row whose label matches exactly is
        // returned, and otherwise the test fails.
        ViewGroup holder = p.findViewById(R.id.common_traits_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            View label = holder.getChildAt(i).findViewById(R.id.label);
            if (null != label && headline.equals(((android.widget.TextView) label).getText().toString())) {
                return holder.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + headline);
    }

    static <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next intent started by the activity, checks its target class name, and then
        // builds and sets up that activity from it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void storedCopyShowsFirstThenTheStandInsChanges() throws Exception {
        signIn(true);
        ProfileActivity p = profile(4, 1);
        // A first opening with nothing stored sends no last_modified parameter.
        assertNull(SERVER.calls("GET", "/profile/4").get(0).param("last_modified"));
        assertEquals("SOFIA GARCIA", text(p, R.id.name));
        ViewGroup sections = p.findViewById(R.id.sections_holder);
        assertEquals(2, sections.getChildCount());
        // On this profile the first section's visibility toggle is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, sections.getChildAt(0).findViewById(R.id.section_visibility).getVisibility());
        assertEquals("Recommendations (1)", text(p, R.id.recs_title));
        assertEquals(p.getString(R.string.connect), text(p, R.id.msg_button));
        String headline = text(p, R.id.title);

        JSONObject member = SERVER.store().member(4);
        // The server copy changes, but the next reply fails with 500. The second opening must
        // therefore still show the stored headline while sending the stored copy's last_modified.
        member.put("headline", "Head of Design at Northwind").put("last_modified", "2026-12-01T10:00:00Z");
        SERVER.failNext("GET", "/profile/4", 500);
        p = profile(4, 2);
        assertEquals("2026-06-01T10:00:00Z", SERVER.calls("GET", "/profile/4").get(1).param("last_modified"));
        assertEquals(headline, text(p, R.id.title));

        p = profile(4, 3);
        // p is reassigned, so the lambda needs a separate local that does not change.
        ProfileActivity shown = p;
        run(() -> text(shown, R.id.title).equals("Head of Design at Northwind"));
        assertEquals("Head of Design at Northwind", new UsersDBHelper(context()).getUser(4).getHeadline());
    }

    @Test
    public void connectOpensTheChooserThenTheConversation() {
        signIn(true);
        ProfileActivity p = profile(4, 1);
        // The first click on the message button opens ChooseConnectActivity for a result, with the
        // member serialized in the "user" extra. After RESULT_OK, the same button opens the
        // conversation with user id 4 directly.
        p.findViewById(R.id.msg_button).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(ChooseConnectActivity.class.getName(), chooser.intent.getComponent().getClassName());
        assertEquals(4, UsersDBHelper.inflateUser(chooser.intent.getStringExtra("user")).getId());
        shadowOf(p).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        p.findViewById(R.id.msg_button).performClick();
        Intent conversation = shadowOf(p).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals(4L, conversation.getLongExtra(ConversationActivity.KEY_USER_ID, 0));
    }

    @Test
    public void blockHidesTheMemberAndMatchesDropsThem() throws Exception {
        MatchesActivity m = MatchesTest.openMatches().get();
        ListView list = m.findViewById(R.id.matches_list);
        // Position 1 in the matches list is expected to be member 9.
        list.performItemClick(null, 1, 0);
        ProfileActivity p = profile(shadowOf(m).getNextStartedActivity(), 1);
        assertEquals("LIAM MARTINEZ", text(p, R.id.name));
        p.findViewById(R.id.block_btn).performClick();
        // Confirming the dialog sends POST /hiddenuser with user_id 9 and closes the profile. It
        // also leaves only member 7 in the matches history, deletes the stored user and adds one
        // entry to member 1's hidden_users on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("9", waitForCalls("POST", "/hiddenuser", 1).get(0).param("user_id"));
        run(() -> p.isFinishing());
        run(() -> MatchesTest.history(m).equals(List.of(7L)));
        assertNull(new UsersDBHelper(context()).getUser(9));
        assertEquals(1, SERVER.store().member(1).getJSONArray("hidden_users").length());
    }

    @Test
    public void linkedInConnectOpensComposeAndTheStoredCopyKeepsItAsked() throws Exception {
        // Sofia is no LinkedIn connection of Alex's here
        JSONArray mine = SERVER.store().object("connections").getJSONObject("lists").getJSONArray("1");
        // Index 2 of member 1's list is expected to hold li-4, and the assertTrue checks that
        // removing it took that id out.
        mine.remove(2);
        assertTrue(!mine.toString().contains("\"li-4\""));
        signIn(true);
        ProfileActivity p = profile(4, 1);
        View share = p.findViewById(R.id.share);
        // The share row shows because this member is not among the signed-in member's LinkedIn
        // connections.
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        ShadowActivity.IntentForResult compose = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(SendMessageActivity.class.getName(), compose.intent.getComponent().getClassName());
        // li_connect marks the compose screen as a LinkedIn connection request, which sets its
        // connect_info text.
        assertTrue(compose.intent.getBooleanExtra("li_connect", false));
        SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class, compose.intent).setup().get();
        assertEquals("Connect with Sofia on LinkedIn:", text(send, R.id.connect_info));
        // RESULT_OK hides the share row. The second opening must keep it hidden when reading from
        // the stored copy.
        shadowOf(p).receiveResult(compose.intent, Activity.RESULT_OK, null);
        run(() -> share.getVisibility() == View.GONE);
        // slip S7: the stored copy lost the pending flag, so the row came back
        ProfileActivity again = profile(4, 2);
        assertEquals(View.GONE, again.findViewById(R.id.share).getVisibility());
    }

    @Test
    public void sharedItemsOpenFromTheProfile() {
        signIn(true);
        ProfileActivity p = profile(2, 1);
        // This row opens a CommonItemActivity listing shared skills. Its adapter is set
        // asynchronously, so the test waits for it.
        commonality(p, "Skills you share").performClick();
        CommonItemActivity skills = started(p, CommonItemActivity.class);
        ListView list = skills.findViewById(R.id.list);
        run(() -> null != list.getAdapter());
        assertEquals("Networking", ((Commonality) list.getAdapter().getItem(0)).getLabel());

        commonality(p, "Mutual connections").performClick();
        CommonItemActivity mutual = started(p, CommonItemActivity.class);
        ListView people = mutual.findViewById(R.id.list);
        run(() -> null != people.getAdapter());
        assertEquals(2, people.getAdapter().getCount());
        // Tapping a mutual connection opens the profile of user 3, flagged as a LinkedIn
        // connection.
        people.performItemClick(null, 0, 0);
        Intent member = shadowOf(mutual).getNextStartedActivity();
        assertEquals(3L, member.getLongExtra("user_id", 0));
        assertTrue(member.getBooleanExtra("is_linkedin_connection", false));
    }

    @Test
    public void sharedEventsListTheEventsBothAttend() {
        signIn(true);
        ProfileActivity p = profile(2, 1);
        // With one event in common, the count label uses the singular form.
        assertEquals("1 event in common", text(p, R.id.common_events));
        p.findViewById(R.id.common_events).performClick();
        CommonEventsActivity events = started(p, CommonEventsActivity.class);
        ListView list = events.findViewById(R.id.list);
        // CommonEventsActivity sends GET /user/events before listing the event titles.
        waitForCalls("GET", "/user/events", 1);
        run(() -> list.getAdapter().getCount() > 0);
        assertEquals("Austin Tech Mixer", ((Event) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void sharedEventsTheMembersListLacksAreAskedForOnce() {
        signIn(true);
        // event 3 is not among the member's events, so the stored copy never gets it
        Intent intent = new Intent(context(), CommonEventsActivity.class).putExtra("events", "[3]").putExtra("name", "Priya Shah");
        // Event ids arrive as a JSON array string in the "events" extra.
        CommonEventsActivity events = Robolectric.buildActivity(CommonEventsActivity.class, intent).setup().get();
        // No visible banner means loading is over, and by then exactly one GET /user/events must
        // have been sent.
        run(() -> null == events.mBannerManager.getVisibleType());
        assertEquals(1, SERVER.calls("GET", "/user/events").size());
    }

    @Test
    public void allRecommendationsOpenFromTheProfile() throws Exception {
        // Two recommendations are appended to member 2's server data before sign-in, making three
        // in all.
        JSONArray recs = SERVER.store().member(2).getJSONObject("recommendations").getJSONArray("values");
        recs.put(new JSONObject().put("recommender_name", "Noah Kim").put("text", "A patient mentor."));
        recs.put(new JSONObject().put("recommender_name", "Ava Rossi").put("text", "Ships on time."));
        signIn(true);
        ProfileActivity p = profile(2, 1);
        // The profile shows two recommendation views and a label for one more. MoreRecsActivity
        // then shows all three, with the count in its title.
        assertEquals(2, ((ViewGroup) p.findViewById(R.id.recs_holder)).getChildCount());
        assertEquals(p.getString(R.string.more_recs_one), text(p, R.id.more_recs_label));
        p.findViewById(R.id.more_recs).performClick();
        MoreRecsActivity all = started(p, MoreRecsActivity.class);
        run(() -> ((ViewGroup) all.findViewById(R.id.recs_holder)).getChildCount() == 3);
        assertEquals("Recommendations (3)", text(all, R.id.recs_title));
    }
}
