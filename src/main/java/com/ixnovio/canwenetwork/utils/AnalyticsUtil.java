package com.ixnovio.canwenetwork.utils;

import com.google.android.apps.analytics.easytracking.EasyTracker;

/**
 * Sends the app's analytics events.
 */
public class AnalyticsUtil {

    /**
     * The app's Flurry key; the real one is not part of this source tree.
     */
    public static final String FLURRY_API_KEY = "";

    public static void logEvent(String category, String action) {
        logEvent(category, action, null);
    }

    public static void logEvent(String category, String action, String label) {
        try {
            // Tracking errors are logged and dropped, so analytics never breaks the caller. The
            // event value is always 0.
            EasyTracker.getTracker().trackEvent(category, action, label, 0);
        } catch (Exception e) {
            Logger.error("logEvent", e);
        }
    }
}
