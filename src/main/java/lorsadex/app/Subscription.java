/*
 * Shows one user's subscription. onCreate builds a UserSubscription, fills the text views with its
 * totals, billing details, status and reformatted dates, and sets button labels and visibility
 * from its status and hold flags. The cancel button opens a confirmation dialog whose handler
 * posts a cancel request. The change button opens the Order screen when payment is needed, posts a
 * reactivate request for a pending-cancel subscription, or otherwise opens Upgrade. Both server
 * callbacks replace the shared subscriptionData field from the response's user_subscription
 * object, so the change button's next click branches on the updated status.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import app.api.JsonPostTask;
import app.api.MessageDialog;
import app.api.UserSubscription;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.handlers.ApiUtils;
import app.handlers.ResponseChecker;

import app.logging.AppLog;

import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * This class displays the subscription details.
 */
public class Subscription extends AppCompatActivity {
    /**
     * Current subscription state, read by both button listeners; the cancel and reactivate
     * callbacks replace it, so it can differ from what onCreate first displayed.
     */
    public UserSubscription subscriptionData;
    /**
     * context and activity both hold this activity, so the anonymous listeners and callbacks can
     * hand it to helpers and dialogs without a qualified this.
     */
    public Context context;
    public Activity activity;
    public TextView statusValue;
    public TextView nextPaymentDate;
    public TextView startDate;
    public TextView lastOrderDate;
    public TextView nextPaymentDateValue;
    public TextView paymentMethod;
    public TextView plan;
    public TextView subscriptionPrice;
    public TextView amount;
    public TextView taxAmount;
    public TextView totalAmount;
    public TextView firstName;
    public TextView lastName;
    public TextView country;
    public TextView city;
    public TextView address;
    public TextView postCode;
    public Button cancelButton;
    public Button changeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Add back button to Toolbar
        try {
            // If getSupportActionBar returns null, the NullPointerException is caught and logged
            // and the screen still loads, but the analytics lines after it in the same try are
            // skipped, so no screen-view hit is sent.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker tracker = application.getTracker();
            // Tags the tracker with the subscriptions title string before the screen-view hit is
            // built and sent, so the hit carries that value.
            tracker.set("&cd", getResources().getString(R.string.title_activity_my_subscriptions));
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (NullPointerException ex) { AppLog.logException(ex, ex); }
        // Both fields must be assigned before the UserSubscription constructor below, which is passed
        // context.
        context = this;
        activity = this;
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        statusValue = (TextView) findViewById(R.id.tvStatusValue);
        startDate = (TextView) findViewById(R.id.tvStartDateValue);
        lastOrderDate = (TextView) findViewById(R.id.tvLastOrderDateValue);
        nextPaymentDateValue = (TextView) findViewById(R.id.tvNextPaymentDateValue);
        nextPaymentDate = (TextView) findViewById(R.id.tvNextPaymentDate);
        paymentMethod = (TextView) findViewById(R.id.tvPaymentMethodValue);
        plan = (TextView) findViewById(R.id.tvPlan);
        subscriptionPrice = (TextView) findViewById(R.id.tvSubscriptionPrice);
        amount = (TextView) findViewById(R.id.tvAmount);
        totalAmount = (TextView) findViewById(R.id.tvTotalAmount);
        taxAmount = (TextView) findViewById(R.id.tvTaxAmount);
        firstName = (TextView) findViewById(R.id.tvFirstName);
        lastName = (TextView) findViewById(R.id.tvLastName);
        country = (TextView) findViewById(R.id.tvCountry);
        city = (TextView) findViewById(R.id.tvCity);
        address = (TextView) findViewById(R.id.tvAddress);
        postCode = (TextView) findViewById(R.id.tvPostCode);
        cancelButton = (Button) findViewById(R.id.ibCancel);
        changeButton = (Button) findViewById(R.id.ibChange);

        //Parse json string
        try {
            // Built with null raw data and only the context, unlike the callbacks below, which
            // pass the server's user_subscription object. A JSONException from this constructor
            // skips all the view filling below and lands in the outer catch.
            subscriptionData = new UserSubscription(null, context);
            // Totals go through String.valueOf and are shown in their plain string form, with no
            // extra formatting applied here.
            taxAmount.setText(String.valueOf(subscriptionData.totals.tax));
            amount.setText(String.valueOf(subscriptionData.totals.priceText));
            totalAmount.setText(String.valueOf(subscriptionData.totals.total));
            subscriptionPrice.setText(String.valueOf(subscriptionData.totals.displayPrice));
            firstName.setText(subscriptionData.extras.firstName);
            lastName.setText(subscriptionData.extras.lastName);
            country.setText(subscriptionData.extras.country);
            city.setText(subscriptionData.extras.city);
            address.setText(subscriptionData.extras.address);
            postCode.setText(subscriptionData.extras.postCode);
            ApiUtils.log("Subscription; COUNTRY", subscriptionData.extras.country);
            statusValue.setText(subscriptionData.status);
            String paymentFormattedDate = "";
            try {
                // Server dates are parsed with this pattern and shown in the device's medium date
                // style. The three parses run in order, so a ParseException on the start date
                // leaves all three date views and the payment method unset, and
                // paymentFormattedDate stays empty for the status branches below.
                SimpleDateFormat dateInputFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                DateFormat dateOutputFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
                Date startDateFormatted = dateInputFormat.parse(subscriptionData.startDate);
                Date paymentDateFormatted = dateInputFormat.parse(subscriptionData.lastPaymentDate);
                Date nextPaymentFormatted = dateInputFormat.parse(subscriptionData.nextPaymentDate);
                paymentFormattedDate = dateOutputFormat.format(nextPaymentFormatted);
                startDate.setText(dateOutputFormat.format(startDateFormatted));
                lastOrderDate.setText(dateOutputFormat.format(paymentDateFormatted));
                paymentMethod.setText(subscriptionData.paymentMethod);
            } catch (ParseException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // pending-cancel shows the next payment date labelled as an expiration date, hides
            // cancel and turns change into reactivate. Otherwise, on hold with payment needed
            // turns change into pay and leaves the date value untouched; on hold alone hides
            // change and shows the date; any other status only shows the date.
            if (subscriptionData.status.equals("pending-cancel")) {
                nextPaymentDateValue.setText(paymentFormattedDate);
                nextPaymentDate.setText(getResources().getString(R.string.expiration_date));
                cancelButton.setVisibility(View.GONE);
                changeButton.setText(getResources().getString(R.string.reactivate));
            } else {
                if (subscriptionData.hasOnHold && subscriptionData.needsPayment) {
                    changeButton.setText(getResources().getString(R.string.pay));
                    cancelButton.setVisibility(View.VISIBLE);
                } else if (subscriptionData.hasOnHold) {
                    changeButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.VISIBLE);
                    nextPaymentDateValue.setText(paymentFormattedDate);
                } else {
                    nextPaymentDateValue.setText(paymentFormattedDate);
                }
            }
            //Set string resource dynamically for plan and period
            String planAndPeriod = subscriptionData.type + "_account";
            // Resource names are built from server values. A type T looks up the string T_account,
            // and the period is used as a name as it is, both in the fixed package
            // lorsadex.app. A name with no such resource gives identifier 0, and getString(0)
            // throws Resources.NotFoundException, which is caught below and leaves the plan line
            // unset.
            String planAndPeriodText = getResources().getString(getResources().getIdentifier(planAndPeriod, "string", "lorsadex.app")) + " | " + getResources().getString(getResources().getIdentifier(subscriptionData.period, "string", "lorsadex.app"));
            plan.setText(planAndPeriodText);
        } catch (JSONException | Resources.NotFoundException ex) {
            AppLog.logException(ex, ex);
        }

        // Builds the prompt from four string resources. If the title or message is empty, or both
        // button labels are, it falls back to a processing dialog with only the message. The same
        // listener is attached in either case.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Display dialog for cancellation
                String title = getResources().getString(R.string.cancel_subscription_question);
                String message = getResources().getString(R.string.cancel_subscription_message);
                String no = getResources().getString(R.string.no_go_back);
                String yes = getResources().getString(R.string.yes_cancel);
                MessageDialog messageDialog = new MessageDialog(context);
                if (title.length() > 0 && message.length() > 0 && (no.length() > 0 || yes.length() > 0)) {
                    //Ask for permission
                    messageDialog.showGenericDialog(title, message, no, yes, "", true);
                } else {
                    //This is just a message
                    messageDialog.showProcessingDialog(message, true);
                }
                // onYesClick only dismisses. The cancel request is sent from onNoClick, and it
                // carries only the token and an empty JSON body.
                messageDialog.listener = new MessageDialog.DialogListener() {
                    @Override
                    public void onYesClick(Dialog dialog, View view) {
                        dialog.dismiss();
                    }
                    @Override
                    public void onNoClick(Dialog dialog, View view) {
                        dialog.dismiss();
                        //Call server to cancel the subscription
                        String url = ApiUtils.getUrl("cancel-subscription", context);
                        JSONObject data = new JSONObject();
                        String token = ApiUtils.getToken(context);
                        // A fresh MessageDialog, separate from the confirmation one just
                        // dismissed, is handed to the post task.
                        MessageDialog messageDialog = new MessageDialog(context);

                        JsonPostTask jsonPostTask = new JsonPostTask(url, data, token, messageDialog);
                        jsonPostTask.callback = new JsonPostTask.PostCallback() {
                            @Override
                            public void onResponse(JSONObject result) throws JSONException {
                                // Nothing changes on screen unless ResponseChecker accepts the
                                // result. On success the label, the cancel button and the change
                                // text switch to match onCreate's pending-cancel branch, but the
                                // date value itself is left as it was.
                                if (ResponseChecker.checkResponse(result, context, activity)) {
                                    try {
                                        JSONObject subscriptionRaw = result.getJSONObject("user_subscription");
                                        subscriptionData = new UserSubscription(subscriptionRaw, context);
                                        statusValue.setText(subscriptionData.status);
                                        nextPaymentDate.setText(getResources().getString(R.string.expiration_date));
                                        cancelButton.setVisibility(View.GONE);
                                        changeButton.setText(getResources().getString(R.string.reactivate));
                                        MessageBar.Builder builder = MessageBar.builder();
                                        builder.setActivity(activity);
                                        builder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                        builder.setMessage(getResources().getString(R.string.saved));
                                        builder.duration = Snackbar.LENGTH_SHORT;
                                        builder.build().show();
                                    } catch (JSONException ex) { AppLog.logException(ex, ex); }
                                }
                            }
                        };
                        // execute only starts the request; the view updates happen later, in
                        // onResponse.
                        jsonPostTask.execute();
                    }
                    @Override
                    public void onMaybeClick(Dialog dialog, View view) {

                    }
                };
            }
        });

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // needsPayment is checked before status, so a subscription that needs payment
                // always goes to Order, even when it is pending-cancel. The order id is passed as
                // a string extra, and this screen finishes, so leaving Order does not return here.
                if (subscriptionData.needsPayment) {
                    Intent intent = new Intent(context, Order.class);
                    intent.putExtra("order_id", String.valueOf(subscriptionData.orderId));
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                    return;
                }
                // Reactivation posts only the token and an empty body. Any other status opens
                // Upgrade and keeps this screen on the back stack.
                if (subscriptionData.status.equals("pending-cancel")) {
                    String url = ApiUtils.getUrl("reactivate-subscription", context);
                    JSONObject data = new JSONObject();
                    String token = ApiUtils.getToken(context);
                    MessageDialog messageDialog = new MessageDialog(context);
                    JsonPostTask jsonPostTask = new JsonPostTask(url, data, token, messageDialog);
                    jsonPostTask.callback = new JsonPostTask.PostCallback() {
                        @Override
                        public void onResponse(JSONObject result) throws JSONException {
                            // Unlike the cancel callback, there is no local catch here: a missing
                            // user_subscription key makes getJSONObject throw JSONException out of
                            // onResponse. On success the views return to the active layout, with
                            // the next-payment label, a visible cancel button and the change-plan
                            // text.
                            if (ResponseChecker.checkResponse(result, context, activity)) {
                                JSONObject subscriptionRaw = result.getJSONObject("user_subscription");
                                subscriptionData = new UserSubscription(subscriptionRaw, context);
                                statusValue.setText(subscriptionData.status);
                                nextPaymentDate.setText(getResources().getString(R.string.next_payment_date));
                                cancelButton.setVisibility(View.VISIBLE);
                                changeButton.setText(getResources().getString(R.string.change_plan));
                                MessageBar.Builder builder = MessageBar.builder();
                                builder.setActivity(activity);
                                builder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                builder.setMessage(getResources().getString(R.string.saved));
                                builder.duration = Snackbar.LENGTH_SHORT;
                                builder.build().show();

                            }
                        }
                    };
                    jsonPostTask.execute();
                } else {
                    //Send user to upgrade page
                    Intent intent = new Intent(context, Upgrade.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow finishes the activity; the item is still passed to super, and
        // super's result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
