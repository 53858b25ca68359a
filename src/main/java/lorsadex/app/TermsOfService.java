/*
 * Shows the terms of service layout with an up arrow in the toolbar, and sends one screen-view hit
 * to the analytics tracker when created; it holds no state and makes no requests.
 */
package lorsadex.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.logging.AppLog;

/**
 * Displays "Term of services" page.
 */
public class TermsOfService extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_service);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Add back button to Toolbar
        try {
            // A null action bar is only logged; the analytics hit below runs outside this try, so
            // it is still sent.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException ex) { AppLog.logException(ex, ex); }
        //Access analytics tracker
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker tracker = application.getTracker();
        tracker.set("&cd", getResources().getString(R.string.title_activity_terms_of_service));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, and super still receives the item and supplies the
        // return value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
