/*
 * Shows the user's orders. On creation it records a screen view and starts a JsonRequestTask for
 * the "orders" address, with the URL and token both taken from ApiUtils, and hands the reply to an
 * OrdersResponseHandler given this activity. The up arrow closes the screen.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.api.JsonRequestTask;
import app.api.MessageDialog;
import app.api.OrderAdapter;
import app.handlers.ApiUtils;
import app.handlers.OrdersResponseHandler;
import app.logging.AppLog;

import org.json.JSONArray;

/*
 * Activity listing the user's orders.
 */
public class MyOrders extends AppCompatActivity {
    public JSONArray orders = null;
    public ListView listView;
    public OrderAdapter ordersAdapter;
    public Context context;
    public Activity activity;
    /**
     * Each new instance starts with loaded false, so the check in onCreate passes on every
     * creation; it is set to true right after the request starts.
     */
    public Boolean loaded = false;
    public MessageDialog payDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // If getSupportActionBar returns null, the NullPointerException is caught and logged,
            // and the screen still opens without the up arrow or the title change.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }

        Tracker mTracker = ((AnalyticsApplication) getApplication()).getTracker();

        // Setting "&cd" names the screen for the screen view sent below.
        mTracker.set("&cd", this.getResources().getString(R.string.title_activity_my_orders));
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        context = this;
        activity = this;

        final TextView emptyView = (TextView) findViewById(R.id.tvEmpty);

        if (!loaded) {

            listView = (ListView) findViewById(R.id.list);

            SharedPreferences sharedPreferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
            String userID = sharedPreferences.getString("user_id", "");

            Dialog uploadDialog = new Dialog(MyOrders.this, R.style.MyDialogTheme);
            uploadDialog.setContentView(R.layout.pay_dialog);


            JsonRequestTask requestTask;
            // Both the address and the token come from ApiUtils for this context, and the second
            // argument is an empty string.
            requestTask = new JsonRequestTask(ApiUtils.getUrl("orders", context), "", ApiUtils.getToken(context), new MessageDialog(context));
            // The callback is set before execute so that the reply reaches the handler.
            requestTask.callback = new OrdersResponseHandler(this);
            requestTask.execute();
            loaded = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The home arrow closes the screen, and the call then passes on to the superclass.
        switch (id) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
