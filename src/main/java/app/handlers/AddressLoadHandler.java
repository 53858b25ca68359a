package app.handlers;

import app.api.CustomerAddress;
import app.api.JsonRequestTask;
import lorsadex.app.MyAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response from the MyAddress activity's address load request.
 * Checks the response for success, parses customer address data, and triggers UI updates and further data loading.
 */
public class AddressLoadHandler implements JsonRequestTask.GetCallback {
    /** Reference to the MyAddress activity. */
    public final MyAddress address;

    /**
     * Constructs a new AddressLoadHandler for the given MyAddress activity.
     * @param address The MyAddress activity instance.
     */
    public AddressLoadHandler(MyAddress address) {
        this.address = address;
    }

    /**
     * Processes the JSON response from the address load request. If successful, parses customer address data,
     * updates UI fields, and triggers country/currency loading.
     * @param object The JSONObject response from the server.
     * @throws JSONException If there is an error parsing the response.
     */
    @Override
    public void onResponse(JSONObject object) throws JSONException {
        if (ResponseChecker.checkResponse(object, address.context, address.activity)) {
            // Load customer info
            address.customer = new CustomerAddress(object.getJSONObject("customer"), address.context);

            // Populate fields
            if (address.customer.firstName.length() > 0) {
                address.firstNameField.setText(address.customer.firstName);
            }
            if (address.customer.lastName.length() > 0) {
                address.lastNameField.setText(address.customer.lastName);
            }
            if (address.customer.country.length() > 0) {
                String country = address.customer.country;
            }
            if (address.customer.city.length() > 0) {
                address.cityField.setText(address.customer.city);
            }
            if (address.customer.address.length() > 0) {
                address.addressField.setText(address.customer.address);
            }
            if (address.customer.postCode.length() > 0) {
                address.postCodeField.setText(address.customer.postCode);
            }
            if (address.customer.state.length() > 0) {
                address.stateField.setText(address.customer.state);
            }

            // Request countries and currencies
            JsonRequestTask countriesTask = new JsonRequestTask(ApiUtils.getUrl("countries", address.context), "",
                    ApiUtils.getToken(address.context), null);
            countriesTask.callback = new CurrencyLoadHandler(address);
            countriesTask.execute(new String[0]);
        }
    }
}
