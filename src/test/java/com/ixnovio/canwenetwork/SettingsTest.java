package com.ixnovio.canwenetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixnovio.canwenetwork.model.CurrentUser;
import com.ixnovio.canwenetwork.utils.SharedPrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTestCase {

    private static ActivityController<SettingsActivity> open() {
        signIn(true);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        TextView loggedIn = (TextView) controller.get().findViewById(R.id.logged_in);
        waitFor(() -> "Logged in as Alex Morgan".equals(loggedIn.getText().toString()));
        return controller;
    }

    @Test
    public void aliasAndMessageNotificationsAreAppliedOnceWhenTheScreenStops() throws Exception {
        ActivityController<SettingsActivity> controller = open();
        SettingsActivity settings = controller.get();
        CheckBox alias = (CheckBox) settings.findViewById(R.id.alias);
        CheckBox messages = (CheckBox) settings.findViewById(R.id.msg_notifications);
        assertEquals(false, alias.isChecked());
        assertEquals(true, messages.isChecked());

        alias.performClick();
        messages.performClick();
        controller.pause().stop();
        assertEquals("true", waitForCalls("PUT", "/user", 1).get(0).param("hide_name"));
        assertEquals(true, SERVER.store().member(1).getBoolean("hide_photo"));
        // the server's reply (with its new last_modified) is stored, and keeps the local choice
        SharedPrefsManager prefs = new SharedPrefsManager(context());
        String modified = SERVER.store().member(1).getString("last_modified");
        waitFor(() -> modified.equals(prefs.getCurrentUser().getLastModifiedDate()));
        CurrentUser user = prefs.getCurrentUser();
        assertEquals(true, user.getHideName());
        assertEquals(false, user.getReceiveMessages());

        // stopping again (e.g. after the feedback screen) sends nothing new
        controller.restart().resume().pause().stop();
        Thread.sleep(500);
        assertEquals(1, SERVER.calls("PUT", "/user").size());
    }

    @Test
    public void feedbackOpensTheComposeScreenAndPrivacyThePolicy() {
        SettingsActivity settings = open().get();
        settings.findViewById(R.id.feedback_btn).performClick();
        Intent feedback = shadowOf(settings).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getBooleanExtra(SendMessageActivity.KEY_FEEDBACK, false));

        settings.findViewById(R.id.priv_btn).performClick();
        Intent privacy = shadowOf(settings).getNextStartedActivity();
        PrivacyActivity screen = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        assertEquals(settings.getString(R.string.header_privacy),
                ((TextView) screen.findViewById(R.id.heading)).getText().toString());
        assertEquals(settings.getString(R.string.privacy_policy_url),
                shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
