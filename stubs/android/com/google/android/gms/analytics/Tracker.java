// Stand-in for Google Analytics' Tracker (play-services-analytics is not served here): sends nothing and
// keeps, in the public list screenViews, the screen name ("&cd") of every screen view sent, for tests.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<String> screenViews = new ArrayList<>();
    private final Map<String, String> values = new HashMap<>();

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(values);
        hit.putAll(params);
        if ("screenview".equals(hit.get("&t"))) {
            screenViews.add(hit.get("&cd"));
        }
    }
}
