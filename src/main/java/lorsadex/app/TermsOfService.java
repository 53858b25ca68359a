package lorsadex.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.result.c_2;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import z1.e_2;
import z1.g_2;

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
            // A NullPointerException here is caught so the page still opens. The analytics calls
            // below run outside this try.
            t().m(true);
            t().n(false);
        } catch (NullPointerException ex) { c_2.e(ex, ex); }
        //Access analytics tracker
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        g_2 tracker = application.getTracker();
        tracker.d("&cd", getResources().getString(R.string.title_activity_terms_of_service));
        tracker.c(new e_2().a());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the page, but the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
