package app.handlers;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.api.JsonPostTask;
import app.logging.AppLog;
import app.ui.MessageBar;
import lorsadex.app.Order;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response of a POST request made by the Order activity.
 * Checks the response for success, updates UI fields, and triggers cart loading and UI changes.
 */
public class OrderInitHandler implements JsonPostTask.PostCallback {
    /** Reference to the Order activity. */
    public final Order order;

    /**
     * Constructs a new OrderInitHandler for the given Order activity.
     * @param order The Order activity instance.
     */
    public OrderInitHandler(Order order) {
        this.order = order;
    }

    /**
     * Processes the JSON response. If successful, updates UI fields,
     * sets visibility, loads the cart, and toggles billing layout.
     * @param object The JSONObject response from the server.
     * @throws JSONException If there is an error parsing the response.
     */
    @Override
    public void onResponse(JSONObject object) throws JSONException {
        if (ResponseChecker.checkResponse(object, order.context, order.activity)) {
            // Populate fields
            try {
                order.titleView.setText(order.getResources().getString(R.string.order));
            } catch (NullPointerException e) {
                AppLog.logException(e, e);
            }
            if (order.customer.firstName.length() > 0) {
                order.firstNameView.setText(order.customer.firstName);
            }
            if (order.customer.lastName.length() > 0) {
                order.lastNameView.setText(order.customer.lastName);
            }
            if (order.customer.country.length() > 0) {
                order.countryView.setText(order.customer.country);
            }
            if (order.customer.city.length() > 0) {
                order.cityView.setText(order.customer.city);
                order.cityView.setVisibility(View.VISIBLE);
            } else {
                order.cityView.setVisibility(View.GONE);
            }
            if (order.customer.address.length() > 0) {
                order.addressView.setText(order.customer.address);
                order.addressView.setVisibility(View.VISIBLE);
            } else {
                order.addressView.setVisibility(View.GONE);
            }
            if (order.customer.address.length() == 0 || order.customer.city.length() == 0) {
                order.postCodeView.setVisibility(View.GONE);
            } else {
                order.postCodeView.setText(order.customer.postCode);
                order.postCodeView.setVisibility(View.VISIBLE);
            }
            order.billingFilledLayout.setVisibility(View.VISIBLE);
            order.amountLayout.setVisibility(View.VISIBLE);
            order.couponLabelView.setVisibility(View.VISIBLE);
            order.billingLayout.setVisibility(View.GONE);
            order.termsCheckBox.setVisibility(View.VISIBLE);
            order.orderButton.setText(order.getResources().getString(R.string.proceed_to_paypal));

            // Load cart
            order.loadCart();

            MessageBar.Builder bar = MessageBar.builder();
            bar.setActivity(order.activity);
            bar.setBackgroundColor(order.getResources().getColor(R.color.colorPrimary_80));
            bar.setMessage(order.getResources().getString(R.string.saved));
            bar.duration = Snackbar.LENGTH_SHORT;
            bar.build().show();
        }
    }
}
