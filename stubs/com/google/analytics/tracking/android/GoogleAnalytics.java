// Stand-in for the Google Analytics v3 SDK (not served by any registry): the app-wide opt-out and
// the named trackers, kept in memory.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    static volatile boolean optOut;
    private final Map<String, Tracker> trackers = new HashMap<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public void setAppOptOut(boolean optOut) {
        GoogleAnalytics.optOut = optOut;
    }

    public boolean getAppOptOut() {
        return optOut;
    }

    public synchronized Tracker getTracker(String name, String trackingId) {
        Tracker tracker = trackers.get(name);
        if (tracker == null) {
            tracker = new Tracker();
            tracker.set("&tid", trackingId);
            trackers.put(name, tracker);
        }
        return tracker;
    }
}
