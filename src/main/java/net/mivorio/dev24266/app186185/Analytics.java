/*
 * Routes app lifecycle, screen, ad and preference events to up to three analytics back ends, each
 * guarded by its own static flag. Google Analytics through the EasyTracker singleton is on by
 * default, while the AnalyticsTracker and SecondaryTracker paths start off. initialize should run
 * first, because trackScreen and sendEvent need the stored appContext and do nothing while it is
 * null. The user's choice is kept under the "enable_analytics" shared preference, and
 * applyStoredPreference and handlePreferenceChange turn it into a Google Analytics app-wide
 * opt-out.
 */
package net.mivorio.dev24266.app186185;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GAUsage;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Timer;

public final class Analytics {

    /**
     * Defaults to true, while the other two flags default to false. No method in this class
     * assigns any of the three, so isEnabled starts out true.
     */
    private static boolean googleAnalyticsEnabled = true;
    private static boolean customTrackerEnabled;
    private static boolean flurryAnalyticsEnabled;
    /**
     * Set by initialize. trackScreen and sendEvent skip sending while it is still null.
     */
    private static Context appContext;

    static void onActivityStop(Activity activity) {
        if (googleAnalyticsEnabled) {
            // Count the stopped activity; once none remain active, schedule the stop timer.
            EasyTracker easyTracker = EasyTracker.getInstance(activity);
            GAUsage.getInstance().setUsage(GAUsage.Field.EASY_TRACKER_ACTIVITY_STOP);
            // The next line clamps the decrement at zero, so a stop without a matching start
            // leaves the value at 0 rather than -1.
            easyTracker.a--;
            easyTracker.a = Math.max(0, easyTracker.a);
            easyTracker.b = easyTracker.c.a();
            if (easyTracker.a == 0) {
                easyTracker.a();
                easyTracker.e = easyTracker.new a_2((byte) 0);
                // A new Timer is created each time the count reaches zero, and the task runs once,
                // 1000 ms later, on that timer's thread.
                easyTracker.d = new Timer("waitForActivityStart");
                easyTracker.d.schedule(easyTracker.e, 1000L);
            }
        }
        if (customTrackerEnabled) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (!AnalyticsTracker.isSendingPaused()) {
                // Sends an event with empty category, action and label and a value of 0, but only
                // while the tracker's sending is not paused.
                tracker.sendEvent("", "", "", 0L);
            }
        }
        if (flurryAnalyticsEnabled) {
            SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.INSTANCE;
        }
    }

    /**
     * Starts the Google Analytics activity session and also records screenName as a screen view
     * through the custom tracker; each step is skipped when its flag is off.
     */
    static void trackActivity(Activity activity, String screenName) {
        if (googleAnalyticsEnabled) {
            EasyTracker.getInstance(activity).activityStart(activity);
        }
        if (customTrackerEnabled) {
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (!AnalyticsTracker.isSendingPaused()) {
                tracker.sendScreenView(screenName);
            }
        }
        if (flurryAnalyticsEnabled) {
            SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.INSTANCE;
        }
    }

    /**
     * Opts the whole app out of Google Analytics only when at least one back end is enabled. It
     * leaves the stored preference alone; storeOptOut writes that.
     */
    static void disable(Context context) {
        if (isEnabled()) {
            GoogleAnalytics.getInstance(context).setAppOptOut(true);
        }
    }

    /**
     * analyticsDisabled is applied to Google Analytics first, whatever the flags. In the custom
     * branch, a disable is reported and local hits are dispatched before the tracker's own opt-out
     * is set, while an enable is reported only after that opt-out is cleared.
     */
    static void handlePreferenceChange(Context context, boolean analyticsDisabled) {
        new StringBuilder("handlePreferenceChange - calling GoogleAnalytics.setAppOptOut(").append(analyticsDisabled).append(")");
        GoogleAnalytics.getInstance(context).setAppOptOut(analyticsDisabled);
        if (customTrackerEnabled) {
            if (analyticsDisabled) {
                trackEventAndFlush("Analytics", "Disabled in Prefs");
                GAServiceManager.getInstance().dispatchLocalHits();
            }
            AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            if (tracker.googleAnalytics != null) {
                tracker.googleAnalytics.setAppOptOut(analyticsDisabled);
            }
            if (!analyticsDisabled) {
                trackEventAndFlush("Analytics", "Enabled in Prefs");
            }
        }  else if (flurryAnalyticsEnabled) {
            if (analyticsDisabled) {
                trackEventAndFlush("Analytics", "Disabled in Prefs");
                GAServiceManager.getInstance().dispatchLocalHits();
            }
            SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.INSTANCE;
            if (!analyticsDisabled) {
                trackEventAndFlush("Analytics", "Enabled in Prefs");
            }
        }
    }

    static void trackScreen(String screenName) {
        if (googleAnalyticsEnabled && (appContext != null)) {
            Tracker ga = EasyTracker.getInstance(appContext);
            // "&cd" is the screen name parameter. A value set on the tracker stays in place for
            // later hits, so following hits carry this name too.
            ga.set("&cd", screenName);
            ga.send(MapBuilder.createAppView().build());
        }
    }

    /**
     * Sends the event through both the EasyTracker path and the custom tracker path with a null
     * label, then flushes the secondary path; each step is skipped by its own flag.
     */
    private static void trackEventAndFlush(String category, String action) {
        sendEvent(category,action,null);
        trackEvent(category, action, null);
        flushDefault();
    }

    static void sendEvent(String categoryId, String actionId, String labelId) {
        if (googleAnalyticsEnabled && (appContext != null)) {
            Tracker ga = EasyTracker.getInstance(appContext);
            ga.send(MapBuilder.createEvent(categoryId, actionId, labelId, null).build());
        }
    }

    /**
     * True if any back-end flag is set; with the defaults it is true because of
     * googleAnalyticsEnabled.
     */
    static boolean isEnabled() {
        return googleAnalyticsEnabled || customTrackerEnabled || flurryAnalyticsEnabled;
    }

    static void flushBuffer() {
        if (flurryAnalyticsEnabled) {
            SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.INSTANCE;
        }
    }

    /**
     * Applies the inverse of the stored choice as the opt-out. For example, with nothing stored
     * isStoredEnabled gives true, so the opt-out is set to false.
     */
    static void applyStoredPreference(Context context) {
        if (isEnabled()) {
            boolean analyticsDisabled = !isStoredEnabled(context);
            GoogleAnalytics.getInstance(context).setAppOptOut(analyticsDisabled);
        }
    }

    /**
     * Unlike trackEvent, this method does not check isSendingPaused itself, because
     * AnalyticsTracker.sendScreenView checks it.
     */
    static void trackScreenView(String screenName) {
        if (customTrackerEnabled) {
            AnalyticsTracker.getInstance().sendScreenView(screenName);
        }
    }

    static void trackEvent(String category, String action, String label) {
        if (customTrackerEnabled && !AnalyticsTracker.isSendingPaused()) {
            AnalyticsTracker.getInstance().sendEvent(category,action,label,null);
        }
    }

    static void flushDefault() {
        if (flurryAnalyticsEnabled) {
            SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.INSTANCE;
        }
    }

    static void initialize(Context context) {
        // Store the Context, we may need it after the initialise.
        appContext = context;

        if (customTrackerEnabled) {
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance();
            // Read before appContext is assigned below, so the preference write and the handler
            // install happen only on a call that finds appContext null and ends with a tracker in
            // place.
            boolean firstTime = tracker.appContext == null;
            if ((context != null) && AnalyticsTracker.isTrackingActive()) {
                // The application context is kept instead of the passed one, so the singleton does
                // not hold on to an Activity.
                tracker.appContext = context.getApplicationContext();
                tracker.googleAnalytics = GoogleAnalytics.getInstance(context);
                tracker.tracker = tracker.googleAnalytics.getTracker("", "");

                // Fields added here are applied to every tracked request.
                tracker.tracker.set("&aip", "1");
                // "&av" reports this version string with each hit, and "&aip" set to 1 asks Google
                // Analytics to anonymize the IP address.
                tracker.tracker.set("&av", "5.3.20");
            }
            if (firstTime && (tracker.tracker != null)){
                // Store the current opt-out state as the "enable_analytics" preference.
                boolean enabled = !GoogleAnalytics.getInstance(tracker.appContext).getAppOptOut();
                Context trackerContext = tracker.appContext;
                if (trackerContext != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(trackerContext);
                    if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("enable_analytics", enabled);
                        // Uses commit, which writes synchronously, unlike storeOptOut's apply.
                        editor.commit();
                    }
                }

                // Queued hits are dispatched every 300 seconds.
                GAServiceManager.getInstance().setLocalDispatchPeriod(300);
                // Report uncaught exceptions through the tracker.
                Thread.UncaughtExceptionHandler handler =
                        new ExceptionReporter(tracker.tracker, GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), tracker.appContext);
                // The reporter receives the previous default handler so it can pass each exception
                // on after reporting it.
                Thread.setDefaultUncaughtExceptionHandler(handler);
            }
        }
        if (flurryAnalyticsEnabled) {
            SecondaryTracker secondaryTracker = SecondaryTracker.InstanceHolder.INSTANCE;
        }
    }

    /**
     * Each ad callback reports an "AdMob" event with a fixed action and then flushes.
     */
    static void onAdClicked() {
        trackEventAndFlush("AdMob", "Clicked");
    }

    /**
     * Records analytics as disabled using apply, which writes asynchronously. It does not change
     * the Google Analytics opt-out, and a null context does nothing.
     */
    static void storeOptOut(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("enable_analytics", false);
                editor.apply();
            }
        }
    }

    static void onAdReceived() {
        trackEventAndFlush("AdMob", "Received");
    }

    static boolean isStoredEnabled(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if (preferences != null) {
                // Defaults to true (analytics enabled) when no value has been stored.
                return preferences.getBoolean("enable_analytics", true);
            }
        }
        // With no context or no preferences the answer is false, so applyStoredPreference would
        // then opt the app out.
        return false;
    }

    static void onAdFailed() {
        trackEventAndFlush("AdMob", "Failed (Nothing Received)");
    }
}
