/*
 * Lets the user pick one of four subscription plans (basic, pro, unlimited, studio) with a monthly
 * or yearly renewal, and passes that choice to the Order screen. Prices are first shown from a
 * ProductPrices built without a server response; a post to the "prices" endpoint then refreshes
 * and saves them and reads the user's subscription state. All handlers share planType,
 * renewalPeriod and sku, and the plan icons, the trial button and updatePrices rebuild sku as
 * planType + "-account-" + renewalPeriod. The sign button either reopens a pending subscription
 * warning or starts Order with the chosen product's data.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.handlers.ApiUtils;
import app.handlers.ResponseChecker;
import app.handlers.WarningDialogListener;
import app.logging.AppLog;

import app.api.JsonPostTask;
import app.api.MessageDialog;
import app.api.ProductPrice;
import app.api.ProductPrices;
import app.api.UserSubscription;

import org.json.JSONException;
import org.json.JSONObject;

public class Upgrade extends AppCompatActivity {

    public Context context;
    public Activity activity;

    /**
     * Product id read from the subscription_id integer resource and sent to Order as product_id.
     */
    private int subscriptionId;

    public ImageView basicIcon;
    public ImageView proIcon;
    public ImageView unlimitedIcon;
    public ImageView studioIcon;
    public LinearLayout basicLayout;
    public LinearLayout proLayout;
    public LinearLayout unlimitedLayout;
    public LinearLayout studioLayout;
    public RadioButton monthRadio;
    public RadioButton yearRadio;
    public TextView basicPriceText;
    public TextView proPriceText;
    public TextView unlimitedPriceText;
    public TextView studioPriceText;

    /**
     * Null only when the constructor in onCreate threw JSONException and no price response has
     * arrived yet; while null, updatePrices only tracks the period and the sign button does
     * nothing.
     */
    public ProductPrices pricing;
    public UserSubscription userSubscription;

    /**
     * renewalPeriod is the selected period and only updatePrices writes it, always with
     * monthPeriod or yearPeriod.
     */
    public String renewalPeriod = "month", yearPeriod = "year", monthPeriod = "month";
    public String planType = "unlimited";
    /**
     * The default sku matches the default planType "unlimited" with the default "month" period.
     */
    public String sku = "unlimited-account-month", defaultPrice = "0";

    public Button signButton;
    /**
     * Set once a response reports an on-hold subscription with a message; from then on the sign
     * button reopens this dialog instead of ordering.
     */
    public MessageDialog warningDialog;

    public Button trialOfferButton;

    public JsonPostTask pricesTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.context = Upgrade.this;
        this.activity = Upgrade.this;

        // getSupportActionBar() returns null when no action bar is set; the exception is only
        // logged and the screen still loads.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getTracker();
        // "&cd" is the Analytics screen-name field, so the screen view sent next carries this
        // activity's title string.
        mTracker.set("&cd", getResources().getString(R.string.title_activity_upgrade));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        subscriptionId = getResources().getInteger(R.integer.subscription_id);

        signButton = (Button) findViewById(R.id.bSign);
        basicIcon = (ImageView) findViewById(R.id.ivOne);
        proIcon = (ImageView) findViewById(R.id.ivTwo);
        unlimitedIcon = (ImageView) findViewById(R.id.ivThree);
        studioIcon = (ImageView) findViewById(R.id.ivFour);
        basicLayout = (LinearLayout) findViewById(R.id.llBasic);
        proLayout = (LinearLayout) findViewById(R.id.llPro);
        unlimitedLayout = (LinearLayout) findViewById(R.id.llUnlimited);
        studioLayout = (LinearLayout) findViewById(R.id.llStudio);

        monthRadio = (RadioButton) findViewById(R.id.rbMonth);
        yearRadio = (RadioButton) findViewById(R.id.rbYear);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

        basicPriceText = (TextView) findViewById(R.id.tvPriceBasic);
        proPriceText = (TextView) findViewById(R.id.tvPricePro);
        unlimitedPriceText = (TextView) findViewById(R.id.tvPriceUnlimited);
        studioPriceText = (TextView) findViewById(R.id.tvPriceStudio);

        trialOfferButton = (Button) findViewById(R.id.bTrialOffer);

        // Prices are rendered for "month" first, matching the month default; if the constructor
        // throws, pricing stays null until the server responds.
        try {
            pricing = new ProductPrices(null, context);
            userSubscription = pricing.subscription;
            updatePrices(pricing, monthPeriod);
        } catch (JSONException e) {
            AppLog.logException(e, e);
        }

        JSONObject options = new JSONObject();

        // Posts an empty JSON body to the "prices" URL with the user's token; the response is
        // handled by the callback below.
        pricesTask = new JsonPostTask(
                ApiUtils.getUrl("prices", context),
                options,
                ApiUtils.getToken(context),
                null
        );
        pricesTask.callback = new JsonPostTask.PostCallback() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                // Nothing below runs unless ResponseChecker accepts the response.
                if (ResponseChecker.checkResponse(response, context, activity)) {
                    JSONObject body = response.getJSONObject("prices");
                    userSubscription = new UserSubscription(response.getJSONObject("user_subscription"), context);

                    // An existing list is updated from the "prices" object and saved; without one,
                    // a new list is built from the whole response.
                    if (pricing != null) {
                        pricing.applyPrices(body);
                        pricing.savePrices(body);
                    }
                    else {
                        pricing = new ProductPrices(response, context);
                    }
                    // Re-rendering with renewalPeriod keeps a period the user picked while the
                    // request was pending, instead of going back to month.
                    updatePrices(pricing, renewalPeriod);

                    if (userSubscription.hasOnHold && userSubscription.message.length() > 0) {
                        warningDialog = new MessageDialog(context);
                        // The pay button appears only when payment is needed and an action is
                        // given; otherwise its label is empty and only dismiss and view are
                        // offered.
                        if (userSubscription.needsPayment && userSubscription.action.length() > 0) {
                            warningDialog.showGenericDialog(context.getResources().getString(R.string.warning),
                                    userSubscription.message,
                                    context.getResources().getString(R.string.pay),
                                    context.getResources().getString(R.string.dismiss),
                                    context.getResources().getString(R.string.view),
                                    true);

                        }
                        else {
                            warningDialog.showGenericDialog(context.getResources().getString(R.string.warning),
                                    userSubscription.message,
                                    "",
                                    context.getResources().getString(R.string.dismiss),
                                    context.getResources().getString(R.string.view),
                                    true);
                        }
                        warningDialog.listener = new WarningDialogListener(Upgrade.this);
                    }

                    // The trial button stays hidden unless the subscription has a promotion, and
                    // its text is the server's promotion string.
                    if (userSubscription.hasPromotion) {
                        trialOfferButton.setVisibility(View.VISIBLE);
                        trialOfferButton.setText(userSubscription.promotion);
                    }
                }
            }
        };
        pricesTask.execute();

        // Switching period re-renders the prices and sets renewalPeriod and the sku's period.
        monthRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePrices(pricing, monthPeriod);
            }
        });

        yearRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePrices(pricing, yearPeriod);
            }
        });

        // Each plan icon works like an accordion: its own details expand with a minus icon, the
        // other three collapse with plus icons, and sku is rebuilt for that plan at the current
        // period, for example "basic-account-year" after the year radio was chosen.
        basicIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Upgrade.this.basicLayout.setVisibility(View.VISIBLE);
                Upgrade.this.proLayout.setVisibility(View.GONE);
                Upgrade.this.unlimitedLayout.setVisibility(View.GONE);
                Upgrade.this.studioLayout.setVisibility(View.GONE);

                Upgrade.this.basicIcon.setImageResource(R.drawable.show_circle_minus);
                Upgrade.this.proIcon.setImageResource(R.drawable.show_circle_plus);
                Upgrade.this.unlimitedIcon.setImageResource(R.drawable.show_circle_plus);
                Upgrade.this.studioIcon.setImageResource(R.drawable.show_circle_plus);

                Upgrade.this.sku = "basic-account-" + renewalPeriod;
                Upgrade.this.planType = "basic";
            }
        });

        proIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Upgrade.this.proLayout.setVisibility(View.VISIBLE);
                Upgrade.this.basicLayout.setVisibility(View.GONE);
                Upgrade.this.unlimitedLayout.setVisibility(View.GONE);
                Upgrade.this.studioLayout.setVisibility(View.GONE);

                Upgrade.this.basicIcon.setImageResource(R.drawable.show_circle_plus);
                Upgrade.this.proIcon.setImageResource(R.drawable.show_circle_minus);
                Upgrade.this.unlimitedIcon.setImageResource(R.drawable.show_circle_plus);
                Upgrade.this.studioIcon.setImageResource(R.drawable.show_circle_plus);

                Upgrade.this.sku = "pro-account-" + renewalPeriod;
                Upgrade.this.planType = "pro";
            }
        });

        unlimitedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Upgrade.this.unlimitedLayout.setVisibility(View.VISIBLE);
                Upgrade.this.proLayout.setVisibility(View.GONE);
                Upgrade.this.studioLayout.setVisibility(View.GONE);
                Upgrade.this.basicLayout.setVisibility(View.GONE);

                Upgrade.this.unlimitedIcon.setImageResource(R.drawable.show_circle_minus);
                Upgrade.this.basicIcon.setImageResource(R.drawable.show_circle_plus);
                Upgrade.this.proIcon.setImageResource(R.drawable.show_circle_plus);
                Upgrade.this.studioIcon.setImageResource(R.drawable.show_circle_plus);

                Upgrade.this.sku = "unlimited-account-" + renewalPeriod;
                Upgrade.this.planType = "unlimited";
            }
        });

        studioIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Upgrade.this.studioLayout.setVisibility(View.VISIBLE);
                Upgrade.this.proLayout.setVisibility(View.GONE);
                Upgrade.this.unlimitedLayout.setVisibility(View.GONE);
                Upgrade.this.basicLayout.setVisibility(View.GONE);

                Upgrade.this.studioIcon.setImageResource(R.drawable.show_circle_minus);
                Upgrade.this.basicIcon.setImageResource(R.drawable.show_circle_plus);
                Upgrade.this.proIcon.setImageResource(R.drawable.show_circle_plus);
                Upgrade.this.unlimitedIcon.setImageResource(R.drawable.show_circle_plus);

                Upgrade.this.sku = "studio-account-" + renewalPeriod;
                Upgrade.this.planType = "studio";
            }
        });

        // Forces the unlimited plan at the current period and then runs the sign button's handler,
        // so the warning and pricing checks apply exactly as for a direct tap.
        trialOfferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Upgrade.this.sku = "unlimited-account-" + renewalPeriod;
                Upgrade.this.planType = "unlimited";
                signButton.performClick();
            }
        });

        signButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A pending subscription warning takes priority over ordering. Without a price
                // list yet, the tap orders nothing.
                if(warningDialog != null) {
                    warningDialog.show();
                } else if (pricing != null) {

                    Intent i = new Intent(Upgrade.this, Order.class);
                    // The product is looked up by the current sku; its variationId is sent to
                    // Order together with the plan, sku, currency, renewal period and the
                    // subscription_id resource value.
                    ProductPrice product = pricing.getProduct(sku);

                    i.putExtra("subscription_type", Upgrade.this.planType);
                    i.putExtra("sku", Upgrade.this.sku);
                    i.putExtra("currency", pricing.currency);
                    i.putExtra("subscription_renewal", Upgrade.this.renewalPeriod);
                    i.putExtra("variation_id", product.variationId);
                    i.putExtra("isSubscription", true);
                    i.putExtra("product_id", subscriptionId);

                    Upgrade.this.startActivity(i);
                    Upgrade.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    // Finishing after the start means going back from Order does not return to
                    // this screen.
                    Upgrade.this.finish();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clearing the callback drops the task's reference to this activity's response handler,
        // and cancel(true) requests that the pending request stop.
        if(pricesTask != null) {
            pricesTask.callback = null;
            pricesTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == android.R.id.home) {
            // The up arrow just closes this screen; the item is still passed on to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the four price labels for the given period and sets renewalPeriod to match. Any period
     * other than "month" shows yearly prices. A null list only sets renewalPeriod, and the labels
     * keep their text.
     */
    public void updatePrices(ProductPrices priceList, String period) {
        if(priceList == null) {
            this.renewalPeriod = period.equals("month") ? this.monthPeriod : this.yearPeriod;
            return;
        }
        if(period.equals("month")) {
            this.basicPriceText.setText(priceList.basicMonthly().displayPrice);
            this.proPriceText.setText(priceList.proMonthly().displayPrice);
            this.unlimitedPriceText.setText(priceList.unlimitedMonthly().displayPrice);
            this.studioPriceText.setText(priceList.studioMonthly().displayPrice);
            this.renewalPeriod = this.monthPeriod;
        }
        else {
            this.basicPriceText.setText(priceList.basicYearly().displayPrice);
            this.proPriceText.setText(priceList.proYearly().displayPrice);
            this.unlimitedPriceText.setText(priceList.unlimitedYearly().displayPrice);
            this.studioPriceText.setText(priceList.studioYearly().displayPrice);
            this.renewalPeriod = this.yearPeriod;
        }
        // The sku keeps the selected plan and follows the new period; for example planType "pro"
        // after switching to year gives "pro-account-year".
        this.sku = this.planType + "-account-" + this.renewalPeriod;
    }
}
