// Stand-in for the Google Analytics v3 SDK (not served by any registry): a tracker that keeps the
// hits it is asked to send in memory and sends nothing anywhere.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    final Map<String, String> fields = new HashMap<>();
    /** Every hit sent while the app was not opted out, with the tracker's fields applied. */
    public final List<Map<String, String>> hits = new ArrayList<>();

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        if (GoogleAnalytics.optOut) {
            return;
        }
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        hits.add(hit);
    }
}
