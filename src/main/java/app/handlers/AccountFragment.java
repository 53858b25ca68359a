/*
 * Shows the account screen inside Main: it inflates a themed layout, records a screen view, wires
 * buttons that open the address, orders, order, subscription, upgrade and login screens or switch
 * Main's bottom tab, and labels the plan button from a UserSubscription. The subscription is first
 * built from a null JSON object in onCreateView and drawn without a dialog. Each onResume then
 * requests get-subscription, and SubscriptionFetchListener updates this fragment's subscription
 * field and calls updateSubscriptionView(true), which may show an on-hold warning dialog. Nothing
 * is redrawn unless Main reports itself resumed.
 */
package app.handlers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import lorsadex.app.AnalyticsApplication;
import lorsadex.app.Login;
import lorsadex.app.Main;
import lorsadex.app.MyAddress;
import lorsadex.app.MyOrders;
import lorsadex.app.Order;
import lorsadex.app.R;
import lorsadex.app.Subscription;
import lorsadex.app.Upgrade;

import app.api.JsonRequestTask;
import app.api.MessageDialog;
import app.api.UserSubscription;
import app.logging.AppLog;
import app.util.PlanFormatter;

import org.json.JSONException;

public class AccountFragment extends Fragment {

    /**
     * Assigned in onAttach to the hosting Main. The click handlers and updateSubscriptionView
     * read its bottomNavigation and resumed fields through this reference.
     */
    public Main mainActivity;

    public Context themedContext;
    public Activity activity;
    public View rootView;
    public Button addressButton, mastersButton, ordersButton, subscriptionsButton, upgradeButton, logoutButton;
    public TextView statusView;
    public UserSubscription subscription;

    public String orderId = "0";

    /**
     * Casts the host to Main so the click handlers and updateSubscriptionView can reach it; a host
     * of any other type fails at attach, with the context named in the message.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mainActivity = (Main) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " Not MainActivity class instance");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Layouts and intents use this AppTheme wrapper instead of the bare activity, and the
        // cloned inflater applies the same theme to every view it inflates.
        themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        activity = getActivity();
        LayoutInflater themedInflater = inflater.cloneInContext(themedContext);

        rootView = themedInflater.inflate(R.layout.fragment_account, container, false);

        AnalyticsApplication app = (AnalyticsApplication) activity.getApplication();
        Tracker mTracker = app.getTracker();
        // The &cd field sets the tracker's screen name, so the screen view sent next is recorded
        // under the account title.
        mTracker.set("&cd", getResources().getString(R.string.title_activity_my_account));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        addressButton = rootView.findViewById(R.id.bAddress);
        mastersButton = rootView.findViewById(R.id.bMyMasters);
        ordersButton = rootView.findViewById(R.id.bOrders);
        subscriptionsButton = rootView.findViewById(R.id.bSubscriptions);
        statusView = rootView.findViewById(R.id.tvStatus);
        upgradeButton = rootView.findViewById(R.id.bUpgrade);
        logoutButton = rootView.findViewById(R.id.bLogout);
        LinearLayout layout = rootView.findViewById(R.id.llPlan);

        try {
            // Built with no server JSON so the plan button has a label before any reply arrives;
            // passing false keeps the warning dialog from appearing at creation. A JSONException
            // here is only logged.
            subscription = new UserSubscription(null, themedContext);
            updateSubscriptionView(false);
        } catch(JSONException exception) {
            AppLog.logException(exception, exception);
        }

        addressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(themedContext, MyAddress.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        mastersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches Main's bottom navigation to the masters tab instead of starting an
                // activity, so the masters list shows inside the same host.
                mainActivity.bottomNavigation.setSelectedItemId(R.id.nav_my_masters);
            }
        });

        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(themedContext, MyOrders.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        subscriptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing for a free user. With an active or on-hold plan that still needs
                // payment, it opens the Order screen for that plan's order with the id passed as a
                // string; otherwise it opens the Subscription screen.
                if (subscription.hasSubscription || subscription.hasOnHold) {
                    if(subscription.needsPayment) {
                        Intent intent = new Intent(themedContext, Order.class);
                        intent.putExtra("order_id", String.valueOf(subscription.orderId));
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    } else {
                        ApiUtils.log("FRAGMENT ACCOUNT", "Start Subscription Screen intent");
                        Intent intent = new Intent(themedContext, Subscription.class);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(themedContext, Upgrade.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears every key in the user_data preferences, including the master_data cache
                // that MastersFragment reads, then opens Login and finishes the host so Back does
                // not lead into it.
                SharedPreferences prefs = themedContext.getSharedPreferences("user_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                editor.clear();
                editor.apply();

                Intent intent = new Intent(themedContext, Login.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                activity.finish();
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        ApiUtils.log("FRAGMENT ACCOUNT", "ON RESUME");
        // Requests the subscription on every resume, so the plan label is refreshed each time the
        // screen returns to the foreground; the reply is handled by SubscriptionFetchListener.
        JsonRequestTask jsonTask = new JsonRequestTask(ApiUtils.getUrl("get-subscription", themedContext), "", ApiUtils.getToken(themedContext), null);
        jsonTask.callback = new SubscriptionFetchListener(this);
        jsonTask.execute();
    }

    /**
     * Relabels the plan button and status line from the current subscription, but only while Main
     * is resumed. The warning dialog appears only when runDialog is true, the plan is on hold and
     * its message is non-empty, so the first draw from onCreateView never shows it. For example,
     * an on-hold plan with needsPayment true and a non-empty action gets the pay label; with an
     * empty action, an empty string is passed in its place.
     */
    public void updateSubscriptionView(boolean runDialog) {
        if(mainActivity.resumed) {
            if (subscription.hasSubscription || subscription.hasOnHold) {
                statusView.setVisibility(View.VISIBLE);

                subscriptionsButton.setText(getResources().getString(R.string.your_plan, PlanFormatter.format(subscription.type)));
                statusView.setText(getResources().getString(R.string.status, PlanFormatter.format(subscription.status)));

                if (subscription.hasOnHold && runDialog && subscription.message.length() > 0) {

                    final MessageDialog messageDialog = new MessageDialog(themedContext);

                    if(subscription.needsPayment && subscription.action.length() > 0) {
                        messageDialog.showGenericDialog(
                                themedContext.getResources().getString(R.string.warning),
                                subscription.message,
                                themedContext.getResources().getString(R.string.pay),
                                themedContext.getResources().getString(R.string.dismiss),
                                themedContext.getResources().getString(R.string.view),
                                true
                        );
                    } else {
                        messageDialog.showGenericDialog(
                                themedContext.getResources().getString(R.string.warning),
                                subscription.message,
                                "",
                                themedContext.getResources().getString(R.string.dismiss),
                                themedContext.getResources().getString(R.string.view),
                                true
                        );
                    }

                    // The listener is attached after the dialog is shown. onYesClick opens the
                    // Order screen for the subscription's order, onMaybeClick opens Subscription,
                    // and onNoClick only closes the dialog.
                    messageDialog.listener = new MessageDialog.DialogListener() {
                        @Override
                        public void onYesClick(Dialog d, View v) {
                            Intent intent = new Intent(themedContext, Order.class);
                            intent.putExtra("order_id", String.valueOf(subscription.orderId));
                            d.dismiss();
                            startActivity(intent);
                            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }

                        @Override
                        public void onMaybeClick(Dialog d, View v) {
                            d.dismiss();
                            Intent intent = new Intent(themedContext, Subscription.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onNoClick(Dialog d, View v) {
                            d.dismiss();
                        }
                    };

                }
            } else {
                // Free users get no status line, and the plan button shows the free label through
                // the same your_plan format.
                statusView.setVisibility(View.GONE);
                subscriptionsButton.setText(getResources().getString(R.string.your_plan, getResources().getString(R.string.free)));
            }
        }
    }

}
