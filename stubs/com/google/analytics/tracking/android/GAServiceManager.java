// Stand-in for the Google Analytics v3 SDK (not served by any registry): the dispatcher. Hits stay
// with their tracker, so dispatching sends nothing anywhere.
package com.google.analytics.tracking.android;

public class GAServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();
    int dispatchPeriodSeconds = 1800;

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    public void dispatchLocalHits() {
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriodSeconds = seconds;
    }
}
