/*
 * Runs checkout for one product or subscription, using product, variation, master and order ids
 * taken from the launching intent. With an order id it checks out at once. Without one it fetches
 * the customer record and lets the user edit billing details, with country, state and currency
 * spinners filled from server lists. The order button has two modes, chosen by its label: saving
 * billing details through updateCustomer, or checking out through startCheckout. A checkout
 * redirect either ends the flow through returnAfterOrder or opens in the WebView through
 * CheckoutWebView. Callbacks share the customer, countryData, currencyList and progressDialog
 * fields, and closeWebView hides or tears down the page and can finish the activity.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.DecimalFormat;
import java.util.Locale;

import app.api.CustomerAddress;
import app.api.JsonPostTask;
import app.api.JsonRequestTask;
import app.api.MessageDialog;
import app.api.ProductDiscount;
import app.api.RegionData;
import app.api.SelectOption;
import app.handlers.ApiUtils;
import app.handlers.CouponHandler;
import app.handlers.OrderDetailsHandler;
import app.handlers.OrderInitHandler;
import app.handlers.ResponseChecker;
import app.ui.MessageBar;
import app.logging.AppLog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

public class Order extends AppCompatActivity {
    /**
     * Value masterId keeps when the intent has no "master_id". loadCart still sends it as
     * master_id, and returnAfterOrder uses it as the key "0" into the master data JSON.
     */
    public static final int NO_ID = 0;
    public boolean showErrors = true;
    public Activity activity;
    public Context context;
    /**
     * Copied from countryData.hasStates on every country selection. When false, the order button
     * copies the typed state text into customer, because no state spinner is on screen to set it.
     */
    public Boolean stateVisible = true;
    public String countryCode;
    public EditText stateInput;
    public Spinner countrySpinner;
    public Spinner currencySpinner;
    public Spinner stateSpinner;
    public boolean ready = false;
    public RegionData countryData;
    public CustomerAddress customer;
    public WebView webView;
    public MessageDialog progressDialog;
    public Boolean isSubscription;
    /**
     * JSON text from the "master_data" extra, keyed by master id as a decimal string. It is parsed
     * and rewritten only in returnAfterOrder.
     */
    public String masterData;
    public int masterId = NO_ID;
    /**
     * "0" means there is no existing order. Any other value makes onCreate skip the billing form
     * and check out at once, and makes back or home always leave the activity.
     */
    public String orderId = "0";
    public TextView titleView;
    public ArrayAdapter<String> countryAdapter;
    public ArrayAdapter<String> stateAdapter;
    public ArrayAdapter currencyAdapter;
    public SelectOption currencyList;
    public JsonPostTask currencyRequest;
    public LinearLayout billingLayout;
    public EditText firstNameInput, lastNameInput, cityInput, addressInput, postCodeInput;
    public RelativeLayout billingFilledLayout;
    public TextView firstNameView;
    public TextView lastNameView;
    public TextView cityView;
    public TextView addressView;
    public TextView postCodeView;
    public TextView countryView;
    public RelativeLayout amountLayout;
    public TextView amountView, productNameView, productPriceView, totalAmountView, taxAmountView;
    public TextView taxView, discountView, discountAmountView;
    public TextView disclaimerView;
    public LinearLayout optionalFields;
    public TextView couponLabelView;
    public EditText couponInput;
    public Button couponButton;
    public TextView showToggleView;
    public CheckBox termsCheckBox;
    public CheckBox countryCheckBox;
    public ScrollView scrollView;
    /**
     * Pattern "#0.00" always gives two decimals and at least one integer digit, with the default
     * half-even rounding: 20 becomes "20.00", 7.5 becomes "7.50" and 0.125 becomes "0.12". It
     * formats the tax rate in loadCart.
     */
    public DecimalFormat priceFormat;
    /**
     * Set from the checkout response's "redirect" value and read by the CheckoutWebView
     * constructor, so it must be assigned before that object is built.
     */
    public String redirectUrl;
    public Button orderButton;

    /**
     * True until the country listener first runs. That first run is caused by loadCountries
     * selecting the stored country, whose currency list came in the same response, so the
     * currencies request is skipped only then.
     */
    public boolean firstCountrySelection = true;

    /**
     * Built from the cart response in loadCart and then used to fill the tax, total, price and
     * discount views.
     */
    public ProductDiscount cartSummary;

    /**
     * Read with getInt, so a missing "product_id" extra gives 0. It is sent in both the cart and
     * checkout requests.
     */
    public int productId;
    /**
     * Like productId, defaults to 0 when the "variation_id" extra is absent.
     */
    public int variationId;
    public String subscriptionType;
    public String subscriptionRenewal;
    /**
     * Tracks whether optionalFields is shown. It starts false, and the toggle text always names
     * the other state.
     */
    public boolean showingAllFields = false;
    /**
     * Captured from the coupon input when the coupon button is tapped, then read by applyCoupon.
     */
    public String couponCode;

    public final void logDebug(final String message) {
        // Every line goes under the tag "LorsaDex", e.g. "Country: US" is logged as
        // "Order######Country: US".
        Log.d("LorsaDex", "Order" + "######" + message);
    }

    /**
     * Subscriptions go to Send with status true and action "subscription". Other orders set the
     * master entry's "post_status" to "mastering", save the whole master JSON to the "user_data"
     * preferences under "master_data", and open Main with isOrder. If the master data does not
     * parse, or has no entry for masterId, getJSONObject throws JSONException. That exception is
     * logged, Main is not started, and the activity still fades out and finishes.
     */
    public void returnAfterOrder() {
        if (isSubscription) {
            logDebug("st success intent");
            Intent intent = new Intent(this, Send.class);

            intent.putExtra("status", true);
            intent.putExtra("action", "subscription");

                activity.startActivity(intent);

        } else {
            Intent intent = new Intent(this, Main.class);

            try {
                JSONObject masterJson = new JSONObject(masterData);
                // The lookup key is masterId as text, so master id 42 reads the object stored
                // under "42".
                JSONObject thisMaster = masterJson.getJSONObject(Integer.toString(masterId));
                thisMaster.put("post_status", "mastering");
                masterJson.put(Integer.toString(masterId), thisMaster);

                intent.putExtra("isOrder", true);

                // change master data status value in user data shared preferences
                SharedPreferences sharedPreferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("master_data", masterJson.toString());
                // apply writes to disk in the background, but it updates the in-memory preferences
                // at once, so Main started next reads the new master_data.
                editor.apply();

                activity.startActivity(intent);

            } catch (JSONException e) {
                AppLog.logException(e, e);
            }
        }

        // Runs for both branches, after startActivity and before finish, so the fade covers the
        // switch to the next screen.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.finish();
    }

    /**
     * While the checkout page is showing for a new order (orderId "0"), back only hides the
     * WebView and returns to the form. In every other case closeWebView(true) finishes the
     * activity, and for subscriptions it opens Upgrade first. super.onBackPressed is not called,
     * because finishing is left to closeWebView.
     */
    @Override
    public void onBackPressed() {
        if (webView != null && (webView.getVisibility() == View.VISIBLE) && orderId.equals("0"))
            closeWebView(false);
        else
            closeWebView(true);
    }

    /**
     * Binds every view, reads the intent extras, then branches. An existing order id goes straight
     * to startCheckout. Otherwise it shows a processing dialog, requests the customer record and
     * registers the listeners for the billing form, the coupon controls and the order button.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_order);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The action bar setup and the analytics screen hit share one try block, so a null support
        // action bar skips both and the NullPointerException is only logged.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            Tracker t = ((AnalyticsApplication) getApplication()).getTracker();
            // Sets the tracker's screen name ("&cd") to the activity title before the screen view
            // hit is sent, so the hit is recorded under that name.
            t.set("&cd", getResources().getString(R.string.title_activity_order));

            t.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }

        titleView = findViewById(R.id.toolbar_title);
        activity = this;

        context = this;
        billingLayout = findViewById(R.id.billingLayout);
        firstNameInput = findViewById(R.id.etFirstName);
        lastNameInput = findViewById(R.id.etLastName);
        cityInput = findViewById(R.id.etCity);
        addressInput = findViewById(R.id.etAddress);
        postCodeInput = findViewById(R.id.etPostCode);
        stateInput = findViewById(R.id.etState);

        billingFilledLayout = findViewById(R.id.billingFilled);
        firstNameView = findViewById(R.id.tvFirstName);
        lastNameView = findViewById(R.id.tvLastName);
        countryView = findViewById(R.id.tvCountry);
        cityView = findViewById(R.id.tvCity);
        addressView = findViewById(R.id.tvAddress);
        postCodeView = findViewById(R.id.tvPostCode);

        amountLayout = findViewById(R.id.orderAmount);
        amountView = findViewById(R.id.tvAmount);
        productNameView = findViewById(R.id.tvProductName);
        productPriceView = findViewById(R.id.tvProductPrice);
        totalAmountView = findViewById(R.id.tvTotalAmount);
        taxAmountView = findViewById(R.id.tvTaxAmount);
        taxView = findViewById(R.id.tvTax);
        discountView = findViewById(R.id.tvDiscount);
        discountAmountView = findViewById(R.id.tvDiscountAmount);
        disclaimerView = findViewById(R.id.tvDisclaimer);
        LinearLayout requiredFields = findViewById(R.id.requiredFields);
        optionalFields = findViewById(R.id.optionalFields);

        couponLabelView = findViewById(R.id.tvCoupon);
        couponInput = findViewById(R.id.etCoupon);
        couponButton = findViewById(R.id.ibCoupon);

        showToggleView = findViewById(R.id.tvShow);
        termsCheckBox = findViewById(R.id.cBTerms);
        countryCheckBox = findViewById(R.id.cBCountry);

        LinearLayout allLayout = findViewById(R.id.llAll);
        scrollView = findViewById(R.id.scrollView);

        priceFormat = new DecimalFormat("#0.00");

        webView = findViewById(R.id.webView);
        orderButton = findViewById(R.id.ibOrder);

        countrySpinner = findViewById(R.id.sCountry);
        currencySpinner = findViewById(R.id.sCurrency);
        stateSpinner = findViewById(R.id.sState);

        // Taken from the device locale, for example "US". In this method it is only logged; the
        // billing country comes from customer and countryData.
        countryCode = Locale.getDefault().getCountry();
        logDebug("Country: " + countryCode);

        // "master_data" is read only together with "master_id". An "order_id" extra replaces the
        // "0" default, which turns on the immediate checkout path below.
        try {
            if (getIntent().getExtras().containsKey("master_id")) {
                masterId = getIntent().getExtras().getInt("master_id");
                masterData = getIntent().getExtras().getString("master_data");
            }
            if (getIntent().getExtras().containsKey("order_id")) {
                orderId = getIntent().getExtras().getString("order_id");
            }
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }

        variationId = getIntent().getExtras().getInt("variation_id");
        productId = getIntent().getExtras().getInt("product_id");

        // getBoolean returns false when the extra is absent, so a missing flag means a one-off
        // product order.
        isSubscription = getIntent().getExtras().getBoolean("isSubscription");

        if (isSubscription) {
            subscriptionType = getIntent().getExtras().getString("subscription_type");
            subscriptionRenewal = getIntent().getExtras().getString("subscription_renewal");
        }

        // On this path none of the form listeners below are registered, so the screen reacts only
        // through the checkout callbacks and back or home.
        if (!orderId.equals("0")) { // we have an order ID so load order info
            titleView.setText(getResources().getString(R.string.title_activity_order));
            startCheckout();
        } else {
            // build the progress dialog
            progressDialog = new MessageDialog(context);
            progressDialog.showProcessingDialog("", true);

            // The country, state and currency listeners registered below dereference customer,
            // countryData and currencyList. They rely on those being set before the spinners get
            // items, and each spinner's items come from loadCountries or the currencies response.
            JsonRequestTask customerRequest = new JsonRequestTask(ApiUtils.getUrl("customer", context),
                    "", ApiUtils.getToken(context), null);
            customerRequest.callback = new OrderDetailsHandler(this);
            customerRequest.execute();

            // Maps the chosen display name to a country code, stores it on customer and reloads
            // countryData for that code. It then shows the state spinner or the free-text state
            // field, depending on whether the new country has states.
            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int pos, long id) {
                    final String countryName = arg0.getItemAtPosition(pos).toString();
                    ApiUtils.log("Country Selected: ", countryName);
                    try {
                        // Every selection after the first posts the new billing country to the
                        // currencies endpoint. The response replaces the currency list and
                        // preselects the currency the server returns for that country.
                        if (!firstCountrySelection) {
                            JSONObject json = new JSONObject();
                            json.put("billing_country", countryData.getCountryCode(countryName));
                            currencyRequest = new JsonPostTask(ApiUtils.getUrl("currencies", context), json,
                                    ApiUtils.getToken(context), null);
                            currencyRequest.callback = new JsonPostTask.PostCallback() {
                                @Override
                                public void onResponse(JSONObject result) throws JSONException {
                                    if (ResponseChecker.checkResponse(result, context, activity)) {
                                        customer.currency = result.getString("currency");
                                        // The spinner is set to currencyList.selected. That
                                        // selection can fire the currency listener, which maps the
                                        // shown value back through keyMap into
                                        // customer.setCurrency.
                                        currencyList = new SelectOption(result.getJSONObject("available_currencies"), customer.currency);
                                        currencyAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, currencyList.values);
                                        currencySpinner.setAdapter(currencyAdapter);
                                        currencySpinner.setSelection(currencyAdapter.getPosition(currencyList.selected));
                                    }
                                }
                            };
                            currencyRequest.execute();
                        }

                        firstCountrySelection = false;

                        // hasStates, stateNames and stateName are read only after loadCountry runs
                        // for the new code, so the lines below act on the chosen country.
                        customer.country = countryData.getCountryCode(countryName);

                        countryData.loadCountry(customer.country);
                        stateVisible = countryData.hasStates;

                        if (countryData.hasStates) {
                            // we have a state drop-down menu

                            if (stateSpinner.getVisibility() == View.GONE) {
                                stateSpinner.setVisibility(View.VISIBLE);
                                stateInput.setVisibility(View.GONE);
                            }

                            stateAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, countryData.stateNames);
                            stateSpinner.setAdapter(stateAdapter);
                            stateSpinner.setSelection(stateAdapter.getPosition(countryData.stateName));

                            // The select_state placeholder means no real state is stored. In that
                            // case the customer's state and the "state" preference entry are set
                            // to empty instead of to the placeholder text.
                            if (!countryData.stateName.equals(getResources().getString(R.string.select_state))) {
                                customer.setState(countryData.stateName);
                                stateInput.setText(countryData.stateName);
                            } else {
                                customer.state = "";
                                customer.editor.putString("state", "");
                                stateInput.setText("");
                            }
                        } else {
                            if (stateSpinner.getVisibility() == View.VISIBLE) {
                                stateSpinner.setVisibility(View.GONE);
                                stateInput.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        AppLog.logException(e, e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg) {
                }
            });

            // Runs whenever the state spinner's selection changes, including the selection set by
            // code after a new adapter is attached.
            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int pos, long id) {
                    final String stateName = arg0.getItemAtPosition(pos).toString();

                    ApiUtils.log("State Selected: ", stateName);
                    // Spinner items are display names mapped back through stateNameToCode. An item
                    // missing from that map gives a null lookup.
                    customer.setState(countryData.stateNameToCode.get(stateName));
                    // stateInput gets customer.state after setState, so the hidden text field
                    // stays in step with the spinner's choice.
                    ApiUtils.log("customer state", customer.state);

                    stateInput.setText(customer.state);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg) {

                }
            });

            // Spinner items are the display values of currencyList, and keyMap turns the chosen
            // value back into the key passed to customer.setCurrency.
            currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int pos, long id) {
                    final String code = arg0.getItemAtPosition(pos).toString();
                    customer.setCurrency(currencyList.keyMap.get(code));
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg) {
                }
            });


            // Flips between showing and hiding optionalFields. The label always offers the
            // opposite view: "show all" while the optional fields are hidden, "show required"
            // while they are shown.
            showToggleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (showingAllFields) {
                        showingAllFields = false;
                        showToggleView.setText(getResources().getText(R.string.show_all_fields));
                        optionalFields.setVisibility(View.GONE);
                    } else {
                        showingAllFields = true;
                        showToggleView.setText(getResources().getText(R.string.show_required_fields));
                        optionalFields.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Tapping the billing summary switches to edit mode. It hides the summary, coupon
            // label, totals and terms box, shows the billing form and relabels the order button
            // "save", so the button's next tap takes the save branch. Countries are fetched only
            // on the first edit, while countryData is still null.
            billingFilledLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        titleView.setText(getResources().getString(R.string.edit_billing_address));
                    } catch (NullPointerException e) {
                        AppLog.logException(e, e);
                    }
                    billingFilledLayout.setVisibility(View.GONE);
                    couponLabelView.setVisibility(View.GONE);
                    amountLayout.setVisibility(View.GONE);
                    termsCheckBox.setVisibility(View.GONE);

                    billingLayout.setVisibility(View.VISIBLE);

                    orderButton.setText(getResources().getString(R.string.save));

                    if (countryData == null)
                        loadCountries();
                }
            });

            // The button's label picks its action. The proceed_to_paypal label starts checkout,
            // but only once the terms box is ticked. Any other label, such as "save", validates
            // the form and saves the billing details.
            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // contentEquals compares the button's CharSequence text by content, so a label
                    // that matches character for character counts as a match.
                    if (getResources().getString(R.string.proceed_to_paypal).contentEquals(orderButton.getText()))
                    { // we're set up to order so start checkout process
                        if (termsCheckBox.isChecked()) {
                            startCheckout();
                        } else {
                            MessageBar.Builder bar = MessageBar.builder();
                            bar.setActivity(activity);
                            bar.text = getResources().getString(R.string.please_accept_terms);
                            bar.duration = Snackbar.LENGTH_SHORT;
                            bar.red().show();
                        }
                    } else {
                        // Only the first and last name must be non-empty, and the country
                        // confirmation box must be ticked. City, address, post code and state may
                        // be empty.
                        if ((firstNameInput.getText().toString()).length() != 0 && (lastNameInput.getText().toString()).length() != 0) {
                            if (countryCheckBox.isChecked()) {
                                customer.firstName = firstNameInput.getText().toString();
                                customer.lastName = lastNameInput.getText().toString();
                                customer.city = cityInput.getText().toString();
                                customer.address = addressInput.getText().toString();
                                customer.postCode = postCodeInput.getText().toString();

                                // Copies the typed state when the country has no state list;
                                // otherwise the state already set by the state spinner stays.
                                if (!stateVisible)
                                    customer.setState(stateInput.getText() + "");

                                // update customer record and get order info
                                updateCustomer();
                            } else {
                                MessageBar.Builder bar = MessageBar.builder();
                                bar.setActivity(activity);
                                bar.text = getResources().getString(R.string.confirm_country);
                                bar.duration = Snackbar.LENGTH_SHORT;
                                bar.red().show();
                            }
                        } else {
                            MessageBar.Builder bar = MessageBar.builder();
                            bar.setActivity(activity);
                            bar.text = getResources().getString(R.string.fill_all_fields);
                            bar.duration = Snackbar.LENGTH_LONG;
                            bar.red().show();
                        }
                    }
                }
            });

            // Appending "" turns the Editable into a String. An empty code shows a short red bar
            // and sends nothing.
            couponButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    couponCode = couponInput.getText() + "";
                    if (couponCode.length() == 0) {
                        MessageBar.Builder bar = MessageBar.builder();
                        bar.setActivity(activity);
                        bar.text = getResources().getString(R.string.coupon_empty);
                        bar.duration = Snackbar.LENGTH_SHORT;
                        bar.red().show();
                    } else {
                        applyCoupon();
                    }
                }
            });

            // Tapping the coupon label only reveals the coupon input and its button.
            couponLabelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    couponInput.setVisibility(View.VISIBLE);
                    couponButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Dismissing here keeps a dialog that is still showing from staying attached to the window of
     * a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The toolbar's up button follows the same rule as back. The result of super is returned, so
     * this method does not itself mark the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (webView != null && (webView.getVisibility() == View.VISIBLE) && orderId.equals("0"))
                closeWebView(false);
            else
                closeWebView(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the variation, product and master ids to the cart endpoint. On success it fills the
     * price summary, switches the screen from the billing form to the summary with totals and
     * terms, and dismisses the dialog. On a failed response check it dismisses the dialog and
     * calls closeWebView(true), which finishes the activity.
     */
    public void loadCart() {
        try {
            JSONObject json = new JSONObject();
            json.put("variation_id", variationId);
            json.put("product_id", productId);
            json.put("master_id", masterId);

            JsonPostTask task = new JsonPostTask(ApiUtils.getUrl("cart", context), json, ApiUtils.getToken(context), null);
            task.callback = new JsonPostTask.PostCallback() {
                @Override
                public void onResponse(JSONObject result) throws JSONException {
                    if (ResponseChecker.checkResponse(result, context, activity)) {
                        cartSummary = new ProductDiscount(context, result);
                        taxAmountView.setText(String.valueOf(cartSummary.tax));
                        // Combines the tax label with the formatted rate: a label "VAT" and a rate
                        // of 20 give "VAT (20.00%)".
                        taxView.setText(cartSummary.taxLabel + " (" + priceFormat.format(cartSummary.taxRate) + "%)");
                        totalAmountView.setText(cartSummary.total);
                        productPriceView.setText(cartSummary.displayPrice);
                        amountView.setText(cartSummary.priceText);
                        discountAmountView.setText(String.valueOf(cartSummary.discount));

                        // if it's a subscription set displayed name and period
                        if (isSubscription) {
                            // The product line is built from string resources found by name. A
                            // type of "basic" looks up "basic_account", and subscriptionRenewal is
                            // itself used as a resource name. The two strings are joined with " |
                            // ". A name with no matching resource gives identifier 0, and
                            // getString then throws Resources.NotFoundException.
                            String productName = subscriptionType + "_account";
                            ApiUtils.log("Order", "Product name: " + productName);
                            ApiUtils.log("Order", "Subscription Renewal: " + subscriptionRenewal);
                            int productResource = getResources().getIdentifier(productName, "string", "lorsadex.app");
                            String productText = getResources().getString(productResource) + " | "
                                    + getResources().getString(getResources().getIdentifier(subscriptionRenewal, "string", "lorsadex.app"));
                            productNameView.setText(productText);
                        } else {
                            productNameView.setText(getResources().getString(R.string.title_activity_send));
                        }

                        billingFilledLayout.setVisibility(View.VISIBLE);
                        couponLabelView.setVisibility(View.VISIBLE);
                        amountLayout.setVisibility(View.VISIBLE);
                        termsCheckBox.setVisibility(View.VISIBLE);

                        billingLayout.setVisibility(View.GONE);

                        scrollView.setVisibility(View.VISIBLE);
                        orderButton.setVisibility(View.VISIBLE);

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        closeWebView(true);
                    }
                }
            };
            task.execute();
        } catch (JSONException e) {
            AppLog.logException(e, e);
        }
    }

    /**
     * Posts the product and variation ids, plus order_id only when one exists, to the checkout
     * endpoint. The progressDialog field is replaced with a new processing dialog. Success is
     * judged directly from "result" being "success", and ResponseChecker runs only on the failure
     * path, after the dialog is dismissed.
     */
    public void startCheckout() {
        // build the progress dialog
        String message = getResources().getString(R.string.processing_order);
        progressDialog = new MessageDialog(context);
        progressDialog.showProcessingDialog(message, false);

        try {
            JSONObject jsonToSend = new JSONObject();

            if (!orderId.equals("0")) {
                jsonToSend.put("order_id", orderId);
            }

            jsonToSend.put("variation_id", variationId);
            jsonToSend.put("product_id", productId);

            JsonPostTask checkoutTask = new JsonPostTask(ApiUtils.getUrl("checkout", context),
                    jsonToSend, ApiUtils.getToken(context), null);

            checkoutTask.callback = new JsonPostTask.PostCallback() {
                @Override
                public void onResponse(JSONObject result) throws JSONException {
                    if (result.has("result") && result.getString("result").equals("success")) {
                        if (progressDialog != null) {
                            String message = getResources().getString(R.string.connecting_with_paypal);
                            progressDialog.messageView.setText(message);
                        }

                        // A successful response must contain "redirect". If it does not, getString
                        // throws JSONException out of this callback.
                        redirectUrl = result.getString("redirect");

                        // A substring test: a URL such as ".../checkout/order-received/123/" means
                        // the order is already complete, so the WebView is skipped and
                        // returnAfterOrder runs.
                        if (redirectUrl.contains("/checkout/order-received")) {
                            returnAfterOrder();
                        } else {
                            // The constructor does all the work of loading the page, so the
                            // instance is not kept.
                            new CheckoutWebView();
                        }
                    } else {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        ResponseChecker.checkResponse(result, context, activity);
                    }
                }
            };
            checkoutTask.execute();

        } catch (JSONException e) {
            AppLog.logException(e, e);
        }
    }

    /**
     * When a WebView exists, it is hidden, the form and order button come back, and the page is
     * blanked and paused. With leaveActivity true, the WebView is also destroyed and the field set
     * to null, subscriptions open Upgrade, and the activity finishes. Later calls then skip the
     * WebView steps.
     */
    public void closeWebView(boolean leaveActivity) {
        if (webView != null) {
            webView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            orderButton.setVisibility(View.VISIBLE);

            webView.clearHistory();
            webView.clearCache(true);
            // Loading "about:blank" replaces the checkout page before the view is paused, so that
            // page does not stay loaded behind the form.
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
        }

        if (leaveActivity) {
            if (webView != null) {
                // pauseTimers pauses timers for every WebView in the process. It is called just
                // before this one is destroyed.
                webView.pauseTimers();
                webView.destroy();
                webView = null;
            }

            if (isSubscription) {
                Intent intent = new Intent(Order.this, Upgrade.class);
                startActivity(intent);
            }
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    /**
     * A single GET returns both the available currencies and the country and state data. Both are
     * built around the customer's stored currency, country and state, so customer must already be
     * set. The spinners are filled, and the processing dialog is dismissed only when the response
     * check passes.
     */
    public void loadCountries() {
        JsonRequestTask countriesRequest = new JsonRequestTask(ApiUtils.getUrl("countries", context),
                "", ApiUtils.getToken(context), null);
        countriesRequest.callback = new JsonRequestTask.GetCallback() {
            @Override
            public void onResponse(JSONObject result) throws JSONException {
                if (ResponseChecker.checkResponse(result, context, activity)) {
                    currencyList = new SelectOption(result.getJSONObject("available_currencies"), customer.currency);
                    currencyAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, currencyList.values);
                    currencySpinner.setAdapter(currencyAdapter);
                    currencySpinner.setSelection(currencyAdapter.getPosition(currencyList.selected));

                    countryData = new RegionData(context, result, customer.country, customer.state);

                    scrollView.setVisibility(View.VISIBLE);
                    orderButton.setVisibility(View.VISIBLE);

                    countryAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, countryData.countryNames);
                    countrySpinner.setAdapter(countryAdapter);
                    // Selecting the stored country fires the country listener for the first time,
                    // and that first run skips the currencies request because of
                    // firstCountrySelection.
                    countrySpinner.setSelection(countryAdapter.getPosition(countryData.countryName));

                    // customer's country has states
                    if (countryData.hasStates) {
                        stateAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, countryData.stateNames);
                        stateSpinner.setAdapter(stateAdapter);
                        stateSpinner.setSelection(stateAdapter.getPosition(countryData.stateName));

                        stateSpinner.setVisibility(View.VISIBLE);
                        stateInput.setVisibility(View.GONE);
                        // In this branch the billing form is also made visible here, on top of the
                        // listener for tapping the billing summary.
                        billingLayout.setVisibility(View.VISIBLE);
                    } else {
                        stateInput.setVisibility(View.VISIBLE);
                        stateSpinner.setVisibility(View.GONE);
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        };
        countriesRequest.execute();
    }

    /**
     * Its constructor turns on JavaScript, overview mode and file access for webView, loads
     * redirectUrl and installs an OrderWebViewClient. That client gets this object, and through
     * the order field it can reach the enclosing activity.
     */
    public class CheckoutWebView {
        public final Order order = Order.this;

        public CheckoutWebView() {
            logDebug("Stored cookie is: null");

            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setAllowFileAccess(true);

            webView.loadUrl(redirectUrl);

            webView.setWebViewClient(new OrderWebViewClient(this));
        }
    }

    /**
     * Posts couponCode under "coupon" with its own new MessageDialog. A CouponHandler bound to
     * this activity handles the response.
     */
    void applyCoupon() {
        JSONObject json = new JSONObject();
        try {
            json.put("coupon", couponCode);
            JsonPostTask postTask = new JsonPostTask(ApiUtils.getUrl("coupon", context), json, ApiUtils.getToken(context), new MessageDialog(context));
            postTask.callback = new CouponHandler(this);
            postTask.execute();
        } catch (JSONException e) {
            AppLog.logException(e, e);
        }
    }

    /**
     * Before posting, a null state or the select_state placeholder becomes an empty string, both
     * on customer and in the staged "state" preference. customer.toJson is then sent under
     * "customer" to edit_customer, and an OrderInitHandler bound to this activity handles the
     * response.
     */
    void updateCustomer() {
        try {
            JSONObject json = new JSONObject();
            if ((customer.state == null) || customer.state.equals(getResources().getString(R.string.select_state))) {
                customer.state = "";
                customer.editor.putString("state", "");
            }
            json.put("customer", customer.toJson());
            JsonPostTask editTask = new JsonPostTask(ApiUtils.getUrl("edit_customer", context), json, ApiUtils.getToken(context), new MessageDialog(context));
            editTask.callback = new OrderInitHandler(this);
            editTask.execute();
        } catch (JSONException e) {
            AppLog.logException(e, e);
        }
    }

}
