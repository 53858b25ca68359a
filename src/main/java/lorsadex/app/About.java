/*
 * Shows a static about screen whose up arrow closes it, and reports a screen view to analytics
 * when the screen is created.
 */
package lorsadex.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.logging.AppLog;

public class About extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// getSupportActionBar() returns null if the theme provides no action bar; the catch logs
		// that case instead of crashing.
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		} catch (NullPointerException e) {
			AppLog.logException(e, e);
		}

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		Tracker tracker = application.getTracker();
		// The "&cd" field is the screen name. It is set before the hit so the view is reported
		// under the about title.
		tracker.set("&cd", getResources().getString(R.string.title_activity_about));
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(menuItem);
	}
}
