package com.google.android.apps.analytics.easytracking;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old Google Analytics EasyTracker, which no package registry serves: it records
 * the tracked activities and events in memory and sends nothing.
 */
public class EasyTracker {

    private static final EasyTracker sTracker = new EasyTracker();

    private Context mContext;
    private final List<String> mEvents = new ArrayList<String>();
    private final List<String> mActivities = new ArrayList<String>();

    public static EasyTracker getTracker() {
        return sTracker;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void trackActivityStart(Activity activity) {
        mActivities.add(activity.getClass().getSimpleName());
    }

    public synchronized void trackActivityStop(Activity activity) {
        mActivities.remove(activity.getClass().getSimpleName());
    }

    /**
     * The value is ignored here; the real tracker sends it with the event.
     */
    public synchronized void trackEvent(String category, String action, String label, long value) {
        mEvents.add(category + "/" + action + (null == label ? "" : "/" + label));
    }

    /**
     * @return The events tracked so far, as category/action[/label]
     */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(mEvents);
    }
}
