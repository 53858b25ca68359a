package lorsadex.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.logging.AppLog;

/**
 * A page of text like TermsOfService: its own layout with a toolbar whose up arrow closes it, and
 * a screen view sent under its title. Faq, DataPolicy and CookiesPolicy are such pages.
 */
public abstract class InfoPage extends AppCompatActivity {
    public final int layoutId;
    public final int titleId;

    public InfoPage(int layoutId, int titleId) {
        this.layoutId = layoutId;
        this.titleId = titleId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Add back button to Toolbar
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException ex) { AppLog.logException(ex, ex); }
        //Access analytics tracker
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker tracker = application.getTracker();
        tracker.set("&cd", getResources().getString(titleId));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
