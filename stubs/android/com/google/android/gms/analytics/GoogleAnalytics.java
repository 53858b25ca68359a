// Stand-in for Google Analytics (play-services-analytics), which is not served here: only the members
// the app calls. Trackers send nothing; each keeps the screen views it was given (see Tracker).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
