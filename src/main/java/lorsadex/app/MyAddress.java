/*
 * Edits the customer's billing address and currency, then sends them to the server. onCreate binds
 * the form, requests "customer" with an AddressLoadHandler built around this activity, and
 * registers the spinner, toggle and order listeners. The country listener reads `customer` and
 * `locationData`, and nothing in this class assigns either. Both public fields must therefore be
 * set before any selection event fires. A country change maps the displayed name to a code,
 * reloads the state list, switches between the state spinner and the free-text state field, and
 * (after the first selection) reposts to "currencies" to rebuild the currency spinner. State and
 * currency selections store codes on customer. The order button checks names and the country
 * checkbox, then nextPage copies the text fields into customer and posts it to "edit_customer".
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import app.api.CustomerAddress;
import app.api.JsonPostTask;
import app.api.JsonRequestTask;
import app.api.MessageDialog;
import app.api.RegionData;
import app.api.SelectOption;
import app.handlers.AddressCloseHandler;
import app.handlers.AddressLoadHandler;
import app.handlers.ApiUtils;
import app.handlers.ResponseChecker;
import app.logging.AppLog;
import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listeners and nextPage write into the shared customer object rather than keeping their own
 * copies of the form.
 */
public class MyAddress extends AppCompatActivity {
    public Button orderButton;

    public EditText firstNameField;
    public EditText lastNameField;
    public EditText addressField;
    public EditText cityField;
    public EditText postCodeField;
    public EditText stateField;
    public Spinner currencySpinner;
    public Spinner stateSpinner;
    public Spinner countrySpinner;
    public Activity activity;

    /**
     * Receives country, state and currency codes from the listeners and text values from nextPage.
     * Its editor is written directly when the state is cleared.
     */
    public CustomerAddress customer;

    public LinearLayout billingLayout;

    public Context context;

    /**
     * Raw type. Rebuilt from scratch on each currencies response instead of being updated in
     * place.
     */
    public ArrayAdapter currencyAdapter;
    public ArrayAdapter<String> stateAdapter;
    public ArrayAdapter<String> countryAdapter;
    /**
     * values fill the spinner, keyMap turns a shown label back into its key, and selected names
     * the entry to preselect.
     */
    public SelectOption currencyData;
    public RegionData locationData;
    public Locale locale;
    public JsonPostTask currenciesRequest;
    /**
     * Starts true and becomes !hasStates on each country selection. nextPage reads the state from
     * the text field only while this is true.
     */
    public boolean usesStateText = true;

    public TextView toggleFieldsView;
    public LinearLayout optionalFieldsLayout;
    /**
     * Tracks only the optional-fields section. The required fields are always visible.
     */
    public boolean showingOptionalFields = false;
    public ScrollView scrollView;
    public CheckBox countryCheckBox;
    /**
     * Lets the first country event, which reflects the loaded customer, skip the currency request.
     */
    public boolean firstSelection = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_address);

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Tracker setup shares this try block, so if the action bar is null the screen-view hit is
        // skipped as well.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Obtain the shared Tracker instance.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            Tracker mTracker = application.getTracker();

            mTracker.set("&cd", getResources().getString(R.string.title_activity_my_address));
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }

            context = this;
            activity = this;

            billingLayout = findViewById(R.id.billingLayout);

            firstNameField = findViewById(R.id.etFirstName);
            lastNameField = findViewById(R.id.etLastName);
            cityField = findViewById(R.id.etCity);
            addressField = findViewById(R.id.etAddress);
            postCodeField = findViewById(R.id.etPostCode);
            stateField = findViewById(R.id.etState);

            LinearLayout layoutView = findViewById(R.id.llAll);

            orderButton = findViewById(R.id.ibOrder);

            countrySpinner = findViewById(R.id.sCountry);
            currencySpinner = findViewById(R.id.sCurrency);
            stateSpinner = findViewById(R.id.sState);
            countryCheckBox = findViewById(R.id.cBCountry);

            locale = Locale.getDefault();

            toggleFieldsView = findViewById(R.id.tvShow);
            LinearLayout requiredFieldsLayout = findViewById(R.id.requiredFields);
            optionalFieldsLayout = findViewById(R.id.optionalFields);
            scrollView = findViewById(R.id.scrollView);

            // GET with an empty body. AddressLoadHandler receives this activity, so it can reach
            // the public fields the listeners rely on.
            JsonRequestTask loadRequest = new JsonRequestTask(
                    ApiUtils.getUrl("customer", context),
                    "",
                    ApiUtils.getToken(context),
                    null);
            loadRequest.callback = new AddressLoadHandler(this);
            loadRequest.execute();

            countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The spinner item's text is the country's display name, not its code.
                    String newCountry = parent.getItemAtPosition(pos).toString();
                    ApiUtils.log("Country Selected: ", newCountry);

                    try {
                        // The first selection comes from the loaded customer, so currencies are not reloaded
                        if (!firstSelection) {
                            JSONObject data = new JSONObject();

                            // The spinner shows the country's name; the server receives its code.
                            data.put("billing_country", locationData.getCountryCode(newCountry));

                            // Every country change after the first posts the new code. The
                            // callback is attached before execute.
                            currenciesRequest = new JsonPostTask(ApiUtils.getUrl("currencies", context), data, ApiUtils.getToken(context), null);
                            currenciesRequest.callback = new JsonPostTask.PostCallback() {
                                @Override
                                public void onResponse(JSONObject response) throws JSONException {
                                    // The currency state changes only when ResponseChecker accepts
                                    // the response.
                                    if (ResponseChecker.checkResponse(response, context, activity)) {
                                        // The server's currency for the new country replaces any
                                        // currency the user picked earlier.
                                        customer.currency = response.getString("currency");
                                        currencyData = new SelectOption(response.getJSONObject("available_currencies"), customer.currency);
                                        currencyAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, currencyData.values);
                                        currencySpinner.setAdapter(currencyAdapter);
                                        // Preselects the entry named by currencyData.selected
                                        // within the newly built adapter.
                                        currencySpinner.setSelection(currencyAdapter.getPosition(currencyData.selected));
                                    }
                                }
                            };
                            currenciesRequest.execute();
                        }
                        // Cleared after the check, so every later country change reloads
                        // currencies.
                        firstSelection = false;

                        // The code, not the name, is stored. hasStates, stateNames and stateName
                        // are read right after loadCountry runs for this code.
                        customer.country = locationData.getCountryCode(newCountry);
                        locationData.loadCountry(customer.country);
                        usesStateText = !locationData.hasStates;

                        if (locationData.hasStates) {
                            // Visibility is swapped only when the spinner is hidden, so two
                            // state-list countries in a row leave the views as they are.
                            if (stateSpinner.getVisibility() == View.GONE) {
                                stateSpinner.setVisibility(View.VISIBLE);
                                stateField.setVisibility(View.GONE);
                            }

                            stateAdapter = new ArrayAdapter<>(context, R.layout.spinner_item, locationData.stateNames);
                            stateSpinner.setAdapter(stateAdapter);
                            // Preselects locationData.stateName, which may be the select_state
                            // placeholder.
                            stateSpinner.setSelection(stateAdapter.getPosition(locationData.stateName));

                            // The select_state placeholder is cleared in customer, its editor
                            // and the text field, and is not stored.
                            if (!locationData.stateName.equals(getResources().getString(R.string.select_state))) {
                                customer.setState(locationData.stateName);
                                stateField.setText(locationData.stateName);
                            } else {
                                customer.state = "";
                                customer.editor.putString("state", customer.state);
                                stateField.setText(customer.state);
                            }
                        } else {
                            // Without a state list the free-text field is shown, and nextPage
                            // later reads the state from it.
                            if (stateSpinner.getVisibility() == View.VISIBLE) {
                                stateSpinner.setVisibility(View.GONE);
                                stateField.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (JSONException e) {
                        AppLog.logException(e, e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    String newState = parent.getItemAtPosition(pos).toString();
                    ApiUtils.log("State Selected: ", newState);
                    // The spinner shows names, so the code stored on customer comes from
                    // stateNameToCode.
                    customer.setState(locationData.stateNameToCode.get(newState));
                    ApiUtils.log("customer state", customer.state);
                    // The text field receives the state code rather than the shown name. It is the
                    // value nextPage uses if the country later has no state list.
                    stateField.setText(customer.state);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    String newCurrency = parent.getItemAtPosition(pos).toString();
                    // Maps the shown label back to its key through keyMap, so customer.currency
                    // holds the key.
                    customer.currency = currencyData.keyMap.get(newCurrency);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            toggleFieldsView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag, the link text and the optional section together, so the
                    // label always names the other view.
                    if (showingOptionalFields) {
                        showingOptionalFields = false;
                        toggleFieldsView.setText(getResources().getText(R.string.show_all_fields));
                        optionalFieldsLayout.setVisibility(View.GONE);
                    } else {
                        showingOptionalFields = true;
                        toggleFieldsView.setText(getResources().getText(R.string.show_required_fields));
                        optionalFieldsLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only first and last name are required. City, address, post code and state
                    // may be empty when the customer is sent.
                    if (firstNameField.getText().toString().length() == 0 || lastNameField.getText().toString().length() == 0) {
                        MessageBar.Builder builder = MessageBar.builder();

                        builder.setActivity(activity);
                        builder.text = getResources().getString(R.string.fill_all_fields);
                        builder.duration = Snackbar.LENGTH_LONG;

                        builder.build().show();
                    } else {
                        // Required fields are filled
                        if (!countryCheckBox.isChecked()) {
                            MessageBar.Builder builder = MessageBar.builder();

                            builder.setActivity(activity);
                            builder.text = getResources().getString(R.string.confirm_country);
                            builder.duration = Snackbar.LENGTH_SHORT;

                            builder.build().show();
                        } else {
                            nextPage();
                        }
                    }
                }
            });
    }

    /**
     * Called only from the order button after validation. It copies the text fields into customer,
     * then posts the whole customer object.
     */
    void nextPage() {
        customer.firstName = firstNameField.getText().toString();
        customer.lastName = lastNameField.getText().toString();
        customer.city = cityField.getText().toString();
        customer.address = addressField.getText().toString();
        customer.postCode = postCodeField.getText().toString();

        // State comes from the text field when the country has no state list. Otherwise the value
        // set by the spinner listeners is kept.
        if(usesStateText) {
            // The concatenation turns the field's Editable into a String.
            customer.state = "" + stateField.getText();
        }

        try {
            JSONObject data = new JSONObject();
            // Both a null state and the select_state placeholder become "". The empty value is
            // also written to customer's editor before serialising.
            if(customer.state == null || customer.state.equals(getResources().getString(R.string.select_state))) {
                customer.state = "";
                customer.editor.putString("state", customer.state);
            }
            data.put("customer", customer.toJson());
            // Unlike the load and currency requests, this one passes a MessageDialog as its fourth
            // argument. AddressCloseHandler receives this activity.
            JsonPostTask editCustomerRequest = new JsonPostTask(ApiUtils.getUrl("edit_customer", context), data, ApiUtils.getToken(context), new MessageDialog(context));
            editCustomerRequest.callback = new AddressCloseHandler(this);
            editCustomerRequest.execute();
        } catch (JSONException e) {
            AppLog.logException(e, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going back leaves without sending anything. Edits reach the server only through the
        // order button.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }
}
