package app.handlers;

import android.view.View;

import app.api.CustomerAddress;
import app.api.JsonRequestTask;
import app.logging.AppLog;
import lorsadex.app.Order;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response from the Order activity's order details request.
 * Checks the response for success, parses customer address data, and populates fields or prompts for billing address input.
 */
public class OrderDetailsHandler implements JsonRequestTask.GetCallback {
    /** Reference to the Order activity. */
    public final Order order;

    /**
     * Constructs a new OrderDetailsHandler for the given Order activity.
     * @param order The Order activity instance.
     */
    public OrderDetailsHandler(Order order) {
        this.order = order;
    }

    /**
     * Processes the JSON response from the order details request. If successful, parses customer address data,
     * populates fields, and either starts order processing or prompts for billing address input.
     * @param object The JSONObject response from the server.
     * @throws JSONException If there is an error parsing the response.
     */
    @Override
    public void onResponse(JSONObject object) throws JSONException {
        if (ResponseChecker.checkResponse(object, order.context, order.activity)) {
            // Load customer info
            order.customer = new CustomerAddress(object.getJSONObject("customer"), order.context);

            // Populate fields
            if (order.customer.firstName.length() > 0) {
                order.firstNameView.setText(order.customer.firstName);
                order.firstNameInput.setText(order.customer.firstName);
            }
            if (order.customer.lastName.length() > 0) {
                order.lastNameView.setText(order.customer.lastName);
                order.lastNameInput.setText(order.customer.lastName);
            }
            if (order.customer.country.length() > 0) {
                order.countryView.setText(order.customer.country);
                order.countryCode = order.customer.country;
            }
            if (order.customer.city.length() > 0) {
                order.cityView.setText(order.customer.city);
                order.cityInput.setText(order.customer.city);
            } else {
                order.cityView.setVisibility(View.GONE);
            }
            if (order.customer.address.length() > 0) {
                order.addressView.setText(order.customer.address);
                order.addressInput.setText(order.customer.address);
            } else {
                order.addressView.setVisibility(View.GONE);
            }
            if (order.customer.postCode.length() > 0) {
                order.postCodeView.setText(order.customer.postCode);
                order.postCodeInput.setText(order.customer.postCode);
            } else if (order.customer.address.length() == 0 || order.customer.city.length() == 0) {
                order.postCodeView.setVisibility(View.GONE);
            } else {
                order.postCodeView.setVisibility(View.VISIBLE);
            }
            if (order.customer.state.length() > 0) {
                order.stateInput.setText(order.customer.state);
            }

            if (order.customer.firstName.length() > 0 &&
                    order.customer.lastName.length() > 0 &&
                    order.customer.country.length() > 0) {
                // Create payment
                order.orderButton.setText(order.getResources().getString(R.string.proceed_to_paypal));
                try {
                    order.titleView.setText(order.getResources().getString(R.string.order));
                } catch (NullPointerException e) {
                    AppLog.logException(e, e);
                }
                order.loadCart();
            } else {
                // Show form
                order.titleView.setText(order.getResources().getString(R.string.billing_address));
                order.loadCountries();
            }
        }
    }
}
