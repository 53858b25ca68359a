package app.handlers;

import android.view.View;
import android.widget.ArrayAdapter;

import app.api.RegionData;
import app.api.JsonRequestTask;
import app.api.SelectOption;
import lorsadex.app.MyAddress;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response from the MyAddress activity's countries request.
 * Checks the response for success, parses currency and region data, and triggers UI updates for spinners and fields.
 */
public class CurrencyLoadHandler implements JsonRequestTask.GetCallback {
    /** Reference to the MyAddress activity. */
    public final MyAddress address;

    /**
     * Constructs a new CurrencyLoadHandler for the given MyAddress activity.
     * @param address The MyAddress activity instance.
     */
    public CurrencyLoadHandler(MyAddress address) {
        this.address = address;
    }

    /**
     * Processes the JSON response from the countries request. If successful, parses currency and region data,
     * updates spinners and fields, and adjusts UI visibility accordingly.
     * @param object The JSONObject response from the server.
     * @throws JSONException If there is an error parsing the response.
     */
    @Override
    public void onResponse(JSONObject object) throws JSONException {
        if (ResponseChecker.checkResponse(object, address.context, address.activity)) {

            // Fill currency data
            address.currencyData = new SelectOption(object.getJSONObject("available_currencies"), address.customer.currency);

            // Load specified currency
            address.currencyAdapter = new ArrayAdapter<>(address.context, R.layout.spinner_item, address.currencyData.values);
            address.currencySpinner.setAdapter(address.currencyAdapter);
            address.currencySpinner.setSelection(address.currencyAdapter.getPosition(address.currencyData.selected));

            // Load country data
            address.locationData = new RegionData(address.context, object, address.customer.country, address.customer.state);

            // Populate fields
            address.scrollView.setVisibility(View.VISIBLE);
            address.orderButton.setVisibility(View.VISIBLE);

            // Load specified country
            address.countryAdapter = new ArrayAdapter<>(address.context, R.layout.spinner_item, address.locationData.countryNames);
            address.countrySpinner.setAdapter(address.countryAdapter);
            address.countrySpinner.setSelection(address.countryAdapter.getPosition(address.locationData.countryName));

            // Load specified state if available, otherwise enable the state field
            if (address.locationData.hasStates) {
                address.stateAdapter = new ArrayAdapter<>(address.context, R.layout.spinner_item, address.locationData.stateNames);
                address.stateSpinner.setAdapter(address.stateAdapter);
                address.stateSpinner.setSelection(address.stateAdapter.getPosition(address.locationData.stateName));
                address.stateSpinner.setVisibility(View.VISIBLE);
                address.stateField.setVisibility(View.GONE);
                address.billingLayout.setVisibility(View.VISIBLE);
            } else {
                address.stateField.setVisibility(View.VISIBLE);
                address.stateSpinner.setVisibility(View.GONE);
            }
        }
    }
}
