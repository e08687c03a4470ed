package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics library, which no package registry serves: it keeps count of
 * the open sessions and sends nothing.
 */
public final class FlurryAgent {

    private static int sOpenSessions = 0;

    public static synchronized void onStartSession(Context context, String apiKey) {
        sOpenSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        sOpenSessions = Math.max(0, sOpenSessions - 1);
    }

    public static synchronized int getOpenSessions() {
        return sOpenSessions;
    }
}
