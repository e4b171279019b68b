// Stand-in for the Google Analytics v3 SDK (not served by any registry): the SDK's record of which
// of its calls the app used.
package com.google.analytics.tracking.android;

import java.util.EnumSet;

public class GAUsage {
    public enum Field {
        EASY_TRACKER_ACTIVITY_STOP
    }

    private static final GAUsage INSTANCE = new GAUsage();
    private final EnumSet<Field> used = EnumSet.noneOf(Field.class);

    public static GAUsage getInstance() {
        return INSTANCE;
    }

    public synchronized void setUsage(Field field) {
        used.add(field);
    }
}
