package com.ixnovio.insights;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Insights analytics library, which no package registry serves: it records the
 * session and its events in memory, sends nothing and runs no A/B tests.
 */
public final class Insights {

    private static String sAppKey;
    private static final List<String> sEvents = new ArrayList<String>();
    private static final Map<String, String> sSessionParams = new HashMap<String, String>();

    public static synchronized void startSession(String appKey, String server, int batchSize,
            Context context) {
        sAppKey = appKey;
    }

    public static synchronized void stopSession() {
        sAppKey = null;
    }

    public static synchronized void addEvent(String name) {
        sEvents.add(name);
    }

    public static synchronized void addEvent(String name, String[] keys, String[] values) {
        sEvents.add(name);
    }

    public static synchronized void addSessionParams(String[] keys, String[] values) {
        for (int i = 0; i < keys.length && i < values.length; i++) {
            sSessionParams.put(keys[i], values[i]);
        }
    }

    /**
     * @return The running A/B test of that name; none runs here
     */
    public static JSONObject getTestByName(String testName) {
        return null;
    }

    public static synchronized List<String> getEvents() {
        return new ArrayList<String>(sEvents);
    }
}
