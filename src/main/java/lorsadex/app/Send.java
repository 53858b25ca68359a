/*
 * Shows the success or failure outcome of a send action, with title and message strings chosen by
 * name. The caller must pass an action string and a status boolean as extras. The resource names
 * are built from them and resolved at run time.
 */
package lorsadex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.logging.AppLog;

public class Send extends AppCompatActivity {

    TextView titleView, messageView;
    ImageView tickView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }
        // Obtain the shared Tracker instance.

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.set("&cd", getResources().getString(R.string.title_send_subscription_success));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        ((TextView) findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.title_send_master_order_success));
        titleView = (TextView) findViewById(R.id.tvTitle);
        messageView = (TextView) findViewById(R.id.tvMessage);
        tickView = (ImageView) findViewById(R.id.ivTickProcess);

        Intent intent = getIntent();
        String action = intent.getExtras().getString("action");
        String titleString, messageString = "";

        // A missing status extra reads as false and takes the failure path.
        if (intent.getExtras().getBoolean("status")) {
            // Names follow message_send_<action>_<result>, e.g. action order with status true
            // gives message_send_order_success and title_send_order_success.
            messageString = "message_send_" + action + "_success";
            titleString = "title_send_" + action + "_success";
        } else {
            tickView.setImageResource(R.drawable.cross);

            messageString = "message_send_" + action + "_failed";
            titleString = "title_send_" + action + "_failed";

            // On failure a second screen view is sent under the warning title.
            mTracker.set("&cd", getResources().getString(R.string.warning));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // getIdentifier returns 0 when no string has that name, and getString(0) then throws, so
        // every action passed in needs all four strings in the lorsadex.app package.
        int titleId = getResources().getIdentifier(titleString, "string", "lorsadex.app");
        int messageId = getResources().getIdentifier(messageString, "string", "lorsadex.app");

        titleView.setText(getResources().getString(titleId));
        messageView.setText(getResources().getString(messageId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
