/*
 * Tests the settings screen. open waits until the logged-in label shows the member's name, which
 * means the user has loaded. The first test shows that toggles take effect only when the screen
 * stops: message notifications are kept on the device, the alias choice is sent once with PUT
 * /user, and a later stop with no change sends nothing. The second test follows the feedback and
 * privacy buttons to the screens they start.
 */
package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestCase {

    private static ActivityController<SettingsActivity> open() {
        // setup runs create, start and resume. The controller is returned so tests can drive
        // pause, stop, restart and destroy.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextView loggedIn = (TextView) controller.get().findViewById(R.id.logged_in);
        waitFor(() -> "Logged in as Alex Morgan".equals(loggedIn.getText().toString()));
        return controller;
    }

    @Test
    public void messageNotificationsAndAliasAreAppliedOnceWhenTheScreenStops() throws Exception {
        signIn(true);
        SharedPrefsManager prefs = new SharedPrefsManager(context());
        ActivityController<SettingsActivity> controller = open();
        CheckBox messages = (CheckBox) controller.get().findViewById(R.id.msg_notifications);
        assertEquals(true, messages.isChecked());
        // The preference change is only awaited after pause and stop, since stopping is when the
        // toggle is applied.
        messages.performClick();
        controller.pause().stop();
        waitFor(() -> !prefs.getCurrentUser().getReceiveMessages());
        // Destroying this instance makes the next open read the settings again from the stored
        // user.
        controller.destroy();

        controller = open();
        CheckBox alias = (CheckBox) controller.get().findViewById(R.id.alias);
        // Alias starts unchecked, and message notifications stay off from the previous instance.
        assertEquals(false, alias.isChecked());
        assertEquals(false, ((CheckBox) controller.get().findViewById(R.id.msg_notifications)).isChecked());
        alias.performClick();
        controller.pause().stop();
        // Checking alias sends hide_name true, and the server copy also ends with hide_photo true.
        assertEquals("true", waitForCalls("PUT", "/user", 1).get(0).param("hide_name"));
        assertEquals(true, SERVER.store().member(1).getBoolean("hide_photo"));
        // the reply is stored as the user, keeping the choice that only the device knows
        waitFor(() -> prefs.getCurrentUser().getHideName());
        assertEquals(false, prefs.getCurrentUser().getReceiveMessages());

        // stopping again (e.g. after the feedback screen) sends nothing new
        controller.restart().resume().pause().stop();
        // The sleep gives any unwanted PUT time to arrive before the count is checked, since
        // waiting on a condition cannot show that something did not happen.
        Thread.sleep(500);
        assertEquals(1, SERVER.calls("PUT", "/user").size());
    }

    @Test
    public void feedbackOpensTheComposeScreenAndPrivacyThePolicy() {
        signIn(true);
        SettingsActivity settings = open().get();
        settings.findViewById(R.id.feedback_btn).performClick();
        Intent feedback = shadowOf(settings).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), feedback.getComponent().getClassName());
        // KEY_FEEDBACK set to true marks the compose screen as feedback.
        assertTrue(feedback.getBooleanExtra(SendMessageActivity.KEY_FEEDBACK, false));

        settings.findViewById(R.id.priv_btn).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        // The privacy intent is built into a PrivacyActivity, whose web view should have loaded
        // the policy URL string resource.
        PrivacyActivity screen = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertEquals(settings.getString(R.string.header_privacy),
                ((TextView) screen.findViewById(R.id.heading)).getText().toString());
        assertEquals(settings.getString(R.string.privacy_policy_url),
                shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
