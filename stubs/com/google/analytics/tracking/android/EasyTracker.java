// Stand-in for the Google Analytics v3 SDK (not served by any registry): the activity-counting
// tracker, with the members the app touches in the form it touches them (a: activities started,
// b: time of the last stop, c: clock, d/e: the timer that ends the session). Sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

public class EasyTracker extends Tracker {
    public interface Clock {
        long a();
    }

    private static EasyTracker instance;

    public int a;
    public long b;
    public Clock c = System::currentTimeMillis;
    public Timer d;
    public TimerTask e;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        a();
        if (a++ == 0) {
            set("&sc", "start");
        }
        set("&cd", activity.getClass().getCanonicalName());
        send(MapBuilder.createAppView().build());
    }

    /** Cancels the timer that would end the session. */
    public void a() {
        if (d != null) {
            d.cancel();
            d = null;
        }
    }

    public class a_2 extends TimerTask {
        public a_2(byte unused) {
        }

        @Override
        public void run() {
            set("&sc", "end");
        }
    }
}
