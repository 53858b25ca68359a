/*
 * Fetches subscription records from the site's JSON endpoint and shows them as a list. onCreate
 * records a screen view and starts LoadSubscriptions. Its background step fills the shared orders
 * list and two flags. onPostExecute then reads those on the UI thread to choose between binding
 * the list and revealing the empty-state text. If the request returns no body, or the reply lacks
 * a subscriptions key, neither view changes.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import app.handlers.HttpServiceHandler;
import app.logging.AppLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySubscriptions extends AppCompatActivity {
    HashMap<String, String> params = new HashMap<>();
    /**
     * Rows for the adapter, one map per subscription with keys id, date, total, payment_method,
     * product, switch_url and status; only the background task fills it.
     */
    ArrayList<HashMap<String, String>> orders;
    TextView emptyView, messageView;
    JSONArray subscriptions = null;
    ListView listView;
    ListAdapter adapter;
    Dialog progressDialog;

    /**
     * Written by doInBackground and read by onPostExecute: the first records that the reply has
     * the subscriptions key at all, the second that its value is non-null, so a key holding JSON
     * null leads to the empty-state text.
     */
    Boolean hasSubscriptionsKey = false,
            hasSubscriptions = false;

    Context context;
    Activity activity;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_orders);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A null action bar would throw here; catching it lets onCreate carry on with only the up
        // arrow missing.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }
        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getTracker();
        // The "&cd" field sets the screen name on the tracker, so the hit sent next is a screen
        // view under this title.
        mTracker.set("&cd", getResources().getString(R.string.title_activity_my_subscriptions));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        context = this;
        activity = this;

        orders = new ArrayList<>();
        emptyView = (TextView) findViewById(R.id.tvEmpty);
        listView = (ListView) findViewById(R.id.list);

        Dialog payDialog = new Dialog(this, R.style.MyDialogTheme);
        payDialog.setContentView(R.layout.pay_dialog);

        // So load the orders
        new LoadSubscriptions().execute();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Async task class to get json by making HTTP call
     */
    class LoadSubscriptions extends AsyncTask<Void, Void, Void> {
        /**
         * Built when the task is constructed inside onCreate on the UI thread, so the resource is
         * read before any background work starts.
         */
        String url = getResources().getString(R.string.app_url) + "/wp-json/master/subscriptions/";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            progressDialog = new Dialog(MySubscriptions.this, R.style.MyDialogTheme);
            // Not cancelable, so only onPostExecute can take it down.
            progressDialog.setContentView(R.layout.processing_dialog);
            progressDialog.setCancelable(false);
            messageView = (TextView) progressDialog.findViewById(R.id.tvMessage);
            messageView.setText(getResources().getString(R.string.please_wait));

            progressDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            HttpServiceHandler sh = new HttpServiceHandler();

            // Any JSONException, including one missing field in a single entry, stops parsing
            // there; entries already added stay in orders and, since hasSubscriptions is already
            // true, are still shown.
            try {
                // Making a request to url and getting response
                String[] serverResponse = sh.request(url, context, activity);
                // Index 1 of the returned array holds the response body; null leaves both flags
                // false, so neither the list nor the empty text appears.
                if (serverResponse[1] == null) {
                    hasSubscriptionsKey = false;
                } else {

                    JSONObject jsonObj = new JSONObject(serverResponse[1]);

                    // Getting JSON Array node
                    if (jsonObj.has("subscriptions")) {
                        hasSubscriptionsKey = true;
                    }

                    // isNull is true both when the key is absent and when it maps to JSON null, so
                    // only a real array value enters this branch.
                    if (!jsonObj.isNull("subscriptions")) {
                        hasSubscriptions = true;
                        subscriptions = jsonObj.getJSONArray("subscriptions");

                        // looping through all subscriptions
                        for (int i = 0; i < subscriptions.length(); i++) {
                            JSONObject ord = subscriptions.getJSONObject(i);

                            // The id is shown with a hash prefix, e.g. 42 becomes #42.
                            String id = "#" + ord.getString("id");
                            String total = ord.getString("total");
                            String date = ord.getString("date");
                            String status = ord.getString("status");
                            String switchUrl = "";
                            // switch_url is optional; entries without it get an empty string.
                            if(ord.has("switch_url")){
                                switchUrl = ord.getString("switch_url");
                            }
                            String product = ord.getString("product");
                            String paymentMethod = ord.getString("payment_method");
                            String variationId = ord.getString("variation_id");


                            // Check if the order is 0.00 euros, if so report that it is a coupon
                            if (total.equals("0.00€") &! paymentMethod.equals("PayPal")) {
                                paymentMethod = getResources().getString(R.string.coupon);
                            }

                            // Check if this is a product variation
                            if (!variationId.equals("0") && !variationId.equals("")) {
                                // Parse the variation attributes
                                JSONArray meta = ord.getJSONArray("meta");

                                // With at least two meta entries the product name is replaced by
                                // their two values, e.g. values A and B give "A | B"; with fewer
                                // the plain product name stays.
                                if (meta.length() > 1) {
                                    JSONObject jsonMeta1 = meta.getJSONObject(0);
                                    JSONObject jsonMeta2 = meta.getJSONObject(1);

                                    product = jsonMeta1.getString("value") + " | " + jsonMeta2.getString("value");
                                }
                            }

                            // tmp hashmap for a single subscription
                            HashMap<String, String> order = new HashMap<>();

                            // adding each child node to HashMap key => value
                            order.put("id", id);
                            order.put("date", date);
                            order.put("total", total);
                            order.put("payment_method", paymentMethod);
                            order.put("product", product);
                            order.put("switch_url",switchUrl);
                            order.put("status", status);


                            // adding the subscription to the list
                            orders.add(order);
                        }
                    } else {
                        Log.e("ServiceHandler", "Couldn't get any data from the url");
                    }
                }
            } catch (JSONException e) {
                AppLog.logException(e, e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Dismiss the progress dialog
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            /**
             * Updating parsed JSON data into ListView
             * */

            if (hasSubscriptions) {

                // SimpleAdapter copies each key's value into the view at the same position in the
                // id array, so id goes to order_id, product to tvProduct and so on; both arrays
                // must keep the same length and order.
                adapter = new SimpleAdapter(MySubscriptions.this, orders,
                        R.layout.listview_my_orders, new String[]{"id", "date",
                        "total", "status", "product", "payment_method"}, new int[]{R.id.order_id,
                        R.id.date, R.id.total, R.id.status, R.id.tvProduct, R.id.tvPaymentMethod});

                listView.setAdapter(adapter);
            }else{
                // A subscriptions key with a null value is the only case that reveals the empty
                // text.
                if(hasSubscriptionsKey){
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
