/*
 * Holds one Google Analytics Tracker, filled in by Analytics.initialize, and sends screen views
 * and events only when that tracker exists and tracking is active. Screen views also require
 * sending not to be paused, but events do not check that flag here.
 */
package net.mivorio.dev24266.app186185;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public final class AnalyticsTracker {
    private static boolean trackingActive;
    /**
     * Starts as true, and while it stays true sendScreenView sends nothing.
     */
    private static boolean sendingPaused = true;

    Context appContext;
    GoogleAnalytics googleAnalytics;
    Tracker tracker;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        return AnalyticsTracker.InstanceHolder.INSTANCE;
    }

    static final class InstanceHolder {
        public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();
    }

    public static boolean isTrackingActive() {
        return trackingActive;
    }

    public static boolean isSendingPaused() {
        return sendingPaused;
    }

    public final void sendScreenView(String screenName) {
        if (tracker != null && trackingActive && !sendingPaused) {
            tracker.set("&cd", screenName);
            tracker.send(MapBuilder.createAppView().build());
        }
    }

    public final void sendEvent(String categoryId, String actionId, String labelId, Long value) {
        if (tracker != null && trackingActive) {
            if (labelId == null)
                labelId = "net.mivorio.dev24266.app186185";
            tracker.send(MapBuilder.createEvent(categoryId, actionId, labelId, value).build());
        }
    }
}
