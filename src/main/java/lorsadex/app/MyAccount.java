/*
 * Shows the user's plan and account menu and turns subscription data into screen text and button
 * behaviour. onCreate first renders the subscription cached in the "user_data" preferences, then
 * requests "get-subscription" and gives the response to an AccountResponseHandler built around
 * this activity. updateSubscription stores the plan flags, URLs, order id and message in public
 * fields. The subscription button and the on-hold dialog read those fields later, so what a click
 * does depends on the most recent updateSubscription call. The displayOnHold flag decides whether
 * that call may open the on-hold dialog, and the cached render passes false. Logout, from the
 * button or the menu, clears every stored preference and opens Login.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import app.api.JsonRequestTask;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.handlers.AccountResponseHandler;
import app.handlers.ApiUtils;
import app.logging.AppLog;
import app.util.PlanFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are public and mutable, so the response handler and the click listeners all share this
 * one set of subscription state.
 */
public class MyAccount extends AppCompatActivity {

    public TextView statusView;
    public Button mastersButton;
    public Button addressButton;
    public Button ordersButton;
    public Button upgradeButton;
    public Button subscriptionButton;
    public Button logoutButton;
    /**
     * Holds the subscription object parsed from the cached preference string. Only onCreate
     * assigns it.
     */
    public JSONObject subscription;
    /**
     * Both flags come from the server. When both are false the plan is shown as free and the
     * subscription button does nothing.
     */
    public boolean hasSubscription = false;
    public boolean hasOnHold = false;
    public String subscriptionType;
    public String status;
    /**
     * Plain text taken from the server's HTML message. An empty message keeps the on-hold dialog
     * from opening.
     */
    public String message = "";
    /**
     * Used in two ways: it is opened in a browser, or it is passed as checkout_url to Order when
     * payment is needed.
     */
    public String manageUrl = "";
    public String viewUrl = "";
    public String action = "";
    /**
     * Kept as a String and passed unchanged as the order_id extra. It stays "0" until a paid or
     * on-hold response sets it.
     */
    public String orderId = "0";
    public boolean needsPayment = false;
    /**
     * Stays null until updateSubscription builds a dialog. Each later build replaces the
     * reference.
     */
    public Dialog onHoldDialog;
    public TextView actionView;
    public Activity activity;
    public Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        context = this;
        activity = this;

        // Resetting the flags means that, if the cached JSON is missing or incomplete, the
        // subscription button stays inert until a response arrives.
        hasSubscription = false;
        hasOnHold = false;

        //show back arrow
        try {
            // getSupportActionBar can return null. The resulting NPE is logged and the screen
            // carries on without a back arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }

        // Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getTracker();

        // "&cd" is the Analytics screen-name parameter. It must be set on the tracker before the
        // screen-view hit is sent, so the hit carries this title.
        mTracker.set("&cd", getResources().getString(R.string.title_activity_my_account));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        addressButton = findViewById(R.id.bAddress);
        mastersButton = findViewById(R.id.bMyMasters);
        ordersButton = findViewById(R.id.bOrders);
        subscriptionButton = findViewById(R.id.bSubscriptions);
        statusView = findViewById(R.id.tvStatus);
        upgradeButton = findViewById(R.id.bUpgrade);
        logoutButton = findViewById(R.id.bLogout);

        LinearLayout planLayout = findViewById(R.id.llPlan);
        actionView = findViewById(R.id.tvAction);

        SharedPreferences preferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        try {
            // With no cached value the default "" is not valid JSON. The constructor then throws,
            // and the catch below skips the cached render entirely.
            subscription = new JSONObject(preferences.getString("subscription", ""));
            // Wrapping gives the cached object the same {"subscription": {...}} shape that
            // updateSubscription reads from a server response.
            JSONObject response = new JSONObject();
            response.put("subscription", subscription);

            // false: cached data updates the labels but never pops the on-hold dialog. A missing
            // key here throws JSONException into the catch below.
            updateSubscription(response, false);

        } catch (JSONException e) {
            AppLog.logException(e, e);
        }

        // Empty body, the stored API token, and a null fourth argument. The callback is attached
        // before execute so the response has a receiver.
        JsonRequestTask request = new JsonRequestTask(ApiUtils.getUrl("get-subscription", context), "", ApiUtils.getToken(context), null);
        request.callback = new AccountResponseHandler(this);
        request.execute();

        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyAccount.this, MyAddress.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        mastersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyAccount.this, MyMasters.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyAccount.this, MyOrders.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        subscriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Free-plan users get no action here. Both flags false is the state
                // updateSubscription records for a free plan.
                if (hasSubscription || hasOnHold) {
                    // A pending payment goes to the in-app Order screen with the same extras as
                    // the dialog's pay button. Otherwise manageUrl opens in an external viewer.
                    if (needsPayment) {
                        Intent intent = new Intent(MyAccount.this, Order.class);
                        intent.putExtra("order_id", orderId);
                        intent.putExtra("checkout_url", manageUrl);
                        // The on-hold dialog only exists once it has been shown
                        if (onHoldDialog != null) {
                            onHoldDialog.dismiss();
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        // finish removes this screen, so going back from Order does not return to
                        // a stale account view.
                        finish();
                    } else {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(manageUrl));
                        startActivity(browserIntent);
                    }
                }
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyAccount.this, Upgrade.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear user data
                SharedPreferences preferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // clear() wipes every key in "user_data", not only the subscription. apply writes
                // in the background, and Login is started without waiting for it.
                editor.clear().apply();

                Intent intent = new Intent(MyAccount.this, Login.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_basic, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.upgrade) {
            Intent intent = new Intent(this, Upgrade.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.support) {
            Intent intent = new Intent(this, Support.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.faq) {
            Intent intent = new Intent(this, Faq.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.about) {
            Intent intent = new Intent(this, About.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.logout) {
            // Clear user data
            SharedPreferences preferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear().apply();

            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        } else if (item.getItemId() == R.id.tos) {
            Intent intent = new Intent(this, TermsOfService.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.dataPolicy) {
            Intent intent = new Intent(this, DataPolicy.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.cookies) {
            Intent intent = new Intent(this, CookiesPolicy.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (item.getItemId() == R.id.rate) {
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
        // Every branch, including the ones that finish, still falls through to the superclass
        // handler, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Nothing is refreshed on resume. Subscription data is requested only in onCreate.
        super.onResume();
    }

    /**
     * Does nothing when "subscription" is absent or JSON null. type, has_on_hold and
     * has_subscription are required for any non-null object. The remaining keys are required only
     * when either flag is true, and a missing key throws JSONException to the caller.
     */
    public void updateSubscription(JSONObject response, boolean displayOnHold) throws JSONException {
        if(response.has("subscription")) {
            if(!response.isNull("subscription")) {
                JSONObject sub;
                sub = response.getJSONObject("subscription");

                subscriptionType = sub.getString("type");
                hasOnHold = sub.getBoolean("has_on_hold");
                hasSubscription = sub.getBoolean("has_subscription");

                // Free plan: only the button label changes. The status text, URLs, order id and
                // needsPayment keep whatever an earlier call set.
                if(!hasSubscription && !hasOnHold) {
                    subscriptionButton.setText(getResources().getString(R.string.your_plan,
                            getResources().getString(R.string.free)));
                } else {
                    manageUrl = sub.getString("manage_url");
                    // viewUrl is a copy used only by the dialog's view button. It always equals
                    // manageUrl after this call.
                    viewUrl = manageUrl;
                    status = sub.getString("status");
                    // fromHtml drops the markup. For example, "<b>Card declined</b>" becomes "Card
                    // declined" (length 13), which is non-empty and so allows the dialog.
                    message = Html.fromHtml(sub.getString("message")).toString();
                    orderId = sub.getString("order_id");
                    action = sub.getString("action");
                    needsPayment = sub.getBoolean("needs_payment");

                    subscriptionButton.setText(getResources().getString(R.string.your_plan,
                            PlanFormatter.format(subscriptionType)));
                    statusView.setText(getResources().getString(R.string.status,
                            PlanFormatter.format(status)));

                    // All three must hold. With has_on_hold true and message "Card declined", a
                    // call with displayOnHold true opens the dialog, while the cached call from
                    // onCreate never does.
                    if (hasOnHold && message.length()>0 && displayOnHold) {
                        // A new dialog is built on every qualifying call. Assigning it to the
                        // field lets the subscription button dismiss the newest one.
                        onHoldDialog = new Dialog(context, R.style.MyDialogTheme2);
                        onHoldDialog.setContentView(R.layout.on_hold_dialog);

                        ImageButton backButton = onHoldDialog.findViewById(R.id.bBack);
                        Button payButton = onHoldDialog.findViewById(R.id.bPay);
                        Button viewButton = onHoldDialog.findViewById(R.id.bView);
                        Button dismissButton = onHoldDialog.findViewById(R.id.bDismiss);

                        TextView messageView = onHoldDialog.findViewById(R.id.tvMessage);

                        if (needsPayment) {
                            // actionView lives in the activity layout, not the dialog, so the
                            // action text stays on screen after the dialog closes.
                            actionView.setText(action);
                            payButton.setVisibility(View.VISIBLE);
                        }
                        messageView.setText(message);

                        // This runs after the needsPayment check, so an empty action hides the pay
                        // button even when payment is needed.
                        if(action.length() == 0) {
                            payButton.setVisibility(View.GONE);
                        }

                        dismissButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onHoldDialog.dismiss();
                            }
                        });

                        backButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onHoldDialog.dismiss();
                            }
                        });

                        viewButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens viewUrl externally and leaves the dialog open behind it.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(viewUrl));
                                startActivity(browserIntent);
                            }
                        });

                        payButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same extras and flow as the subscription button's payment path.
                                // The dialog is dismissed before this activity finishes.
                                Intent intent = new Intent(MyAccount.this, Order.class);
                                intent.putExtra("order_id", orderId);
                                intent.putExtra("checkout_url", manageUrl);
                                onHoldDialog.dismiss();
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();
                            }
                        });

                        onHoldDialog.show();
                    }
                }
            }
        }
    }
}
