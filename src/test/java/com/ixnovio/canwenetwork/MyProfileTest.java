/*
 * Exercises the signed-in member's own profile screen. It covers viewing the fields, an edit mode
 * that toggles field and recommendation visibility and changes the blurb, saving through PUT
 * /user, refreshing from LinkedIn, and how an edit survives a pause and resume. open signs in and
 * waits until the three field rows exist in sections_holder, and row then finds one of those rows
 * by its header text. The first test changes member 1 in SERVER's store around the opening of the
 * screen, to show that a setting only the device knows is kept when the refreshed user is stored.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MyProfileTest extends AppTestCase {

    /**
     * Returns the text of the TextView with this id as a String.
     */
    private static String text(MyProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    /** The row of the field whose header is this label. */
    private static View row(MyProfileActivity profile, String label) {
        LinearLayout sections = (LinearLayout) profile.findViewById(R.id.sections_holder);
        // Scans the children of sections_holder in order and returns the first whose
        // section_header matches exactly. A missing label fails the test rather than returning
        // null.
        for (int i = 0; i < sections.getChildCount(); i++) {
            View row = sections.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.section_header)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no field " + label);
    }

    private static ActivityController<MyProfileActivity> open() {
        signIn(true);
        // setup drives create, start and resume. The controller is returned so tests can pause and
        // resume the same instance later.
        ActivityController<MyProfileActivity> controller = Robolectric.buildActivity(MyProfileActivity.class).setup();
        LinearLayout sections = (LinearLayout) controller.get().findViewById(R.id.sections_holder);
        // Three rows in the holder means the profile has loaded.
        waitFor(() -> sections.getChildCount() == 3);
        return controller;
    }

    @Test
    public void profileShowsTheFieldsSavesWhatIsShownAndRefreshes() throws Exception {
        // message notifications are off on this device, a choice the server's copy doesn't hold
        SERVER.store().member(1).put("receive_messages", false);
        MyProfileActivity profile = open().get();
        // The screen loaded while the server copy held false. Setting the server copy back to true
        // means the final check, that the device still holds false after the refresh, proves the
        // stored user was not overwritten with it.
        SERVER.store().member(1).put("receive_messages", true);
        assertEquals("ALEX MORGAN", text(profile, R.id.name));
        assertEquals("Product Manager at Brightline", text(profile, R.id.title));
        // LOCATION is hidden outside edit mode and becomes visible in edit mode, so that its
        // visibility toggle can be clicked.
        assertEquals(View.GONE, row(profile, "LOCATION").getVisibility());
        assertEquals("Recommendations (1)", text(profile, R.id.recs_title));

        // The first edit click enters edit mode and the second one saves. Between them, the
        // LOCATION visibility is toggled, the recommendations are hidden and the blurb is changed.
        profile.findViewById(R.id.edit_button).performClick();
        assertEquals(View.VISIBLE, row(profile, "LOCATION").getVisibility());
        row(profile, "LOCATION").findViewById(R.id.section_visibility).performClick();
        profile.findViewById(R.id.recs_visibility).performClick();
        ((EditText) profile.findViewById(R.id.blurb_text_input)).setText("Looking for co-founders.");
        profile.findViewById(R.id.edit_button).performClick();

        waitForCalls("PUT", "/user", 1);
        JSONObject member = SERVER.store().member(1);
        assertEquals("Looking for co-founders.", member.getString("blurb"));
        // After the save, the server copy holds the new blurb, the third field's visibility is 1
        // and the recommendations' visibility is 0. The screen now shows LOCATION and hides the
        // recommendations.
        assertEquals(1, member.getJSONArray("fields").getJSONObject(2).getInt("visibility"));
        assertEquals(0, member.getJSONObject("recommendations").getInt("visibility"));
        assertEquals(View.VISIBLE, row(profile, "LOCATION").getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.recommendations_view).getVisibility());
        assertEquals("Looking for co-founders.", text(profile, R.id.blurb_text));

        // the stand-in's LinkedIn profile of member 1 has a new headline, a past job, 3 recommendations
        profile.findViewById(R.id.refresh_btn).performClick();
        // The toast appears after both the refetch POST and the GET /user that follows it. Exactly
        // one of each is expected.
        waitFor(() -> "LinkedIn refresh succeeded.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, SERVER.calls("POST", "/user/refetch").size());
        assertEquals(1, SERVER.calls("GET", "/user").size());
        assertEquals("Senior Product Manager at Brightline", text(profile, R.id.title));
        assertEquals(View.VISIBLE, row(profile, "PAST").getVisibility());
        assertEquals(View.VISIBLE, row(profile, "LOCATION").getVisibility());
        assertEquals("Looking for co-founders.", text(profile, R.id.blurb_text));
        assertEquals("1 more recommendation", text(profile, R.id.more_recs_label));
        // Both the hidden recommendations and the edited blurb survive the refresh.
        assertEquals(View.GONE, profile.findViewById(R.id.recommendations_view).getVisibility());
        assertEquals(false, new SharedPrefsManager(context()).getCurrentUser().getReceiveMessages());
    }

    @Test
    public void anEditKeepsItsButtonsOverAResumeAndBackCancelsIt() throws Exception {
        ActivityController<MyProfileActivity> controller = open();
        MyProfileActivity profile = controller.get();
        profile.findViewById(R.id.edit_button).performClick();
        row(profile, "LOCATION").findViewById(R.id.section_visibility).performClick();
        profile.findViewById(R.id.recs_visibility).performClick();

        // e.g. back from the more recommendations screen
        controller.pause().resume();
        // After the resume the screen stays in edit mode: notifications stay hidden and the edit
        // button stays visible.
        assertEquals(View.GONE, profile.findViewById(R.id.notifications).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.edit_button).getVisibility());

        // In edit mode, back cancels the edit instead of closing the screen. The toggles revert,
        // no PUT is sent and the activity is not finishing.
        profile.onBackPressed();
        assertEquals(View.GONE, row(profile, "LOCATION").getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.recommendations_view).getVisibility());
        assertEquals(0, SERVER.calls("PUT", "/user").size());
        assertEquals(false, profile.isFinishing());
    }
}
