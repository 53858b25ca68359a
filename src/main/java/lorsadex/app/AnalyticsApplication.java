/*
 * Lazily builds a single Google Analytics tracker from the global_tracker XML configuration and
 * returns that same instance on every later call.
 */
package lorsadex.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	public Tracker tracker = null;

	/**
	 * Synchronized so concurrent first calls cannot each create a separate tracker.
	 */
	public synchronized Tracker getTracker() {
		if (this.tracker == null) {
			this.tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		}
		return this.tracker;
	}
}
