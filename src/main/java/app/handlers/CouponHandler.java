package app.handlers;

import android.text.Html;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import app.api.JsonPostTask;
import app.ui.MessageBar;
import lorsadex.app.Order;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response from the Order activity's coupon application request.
 * Checks the response for success, updates pricing and discount info, and provides user feedback.
 */
public class CouponHandler implements JsonPostTask.PostCallback {
    /** Reference to the Order activity. */
    public final Order order;

    /**
     * Constructs a new CouponHandler for the given Order activity.
     * @param order The Order activity instance.
     */
    public CouponHandler(Order order) {
        this.order = order;
    }

    /**
     * Processes the JSON response from the coupon application request. If successful, updates pricing and discount info,
     * populates amount fields, displays discount info, and shows a message to the user.
     * @param object The JSONObject response from the server.
     * @throws JSONException If there is an error parsing the response.
     */
    @Override
    public void onResponse(JSONObject object) throws JSONException {
        if (ResponseChecker.checkResponse(object, order.context, order.activity)) {
            // Populate fields
            if (object.has("tax")) {
                order.cartSummary.tax = object.getDouble("tax");
            }
            if (object.has("total")) {
                order.cartSummary.total = Html.fromHtml(object.getString("total")).toString();
            }
            if (object.has("price")) {
                order.cartSummary.priceText = object.getString("price");
            }
            if (object.has("discount")) {
                order.cartSummary.discount = object.getDouble("discount");
            }

            order.taxAmountView.setText(String.format("%s", order.cartSummary.tax));
            order.totalAmountView.setText(order.cartSummary.total);
            order.amountView.setText(order.cartSummary.priceText);
            order.discountAmountView.setText(String.format("%s", order.cartSummary.discount));
            order.discountView.setText(order.getResources().getString(R.string.discount) + "(" + order.couponCode + ")");
            if (order.isSubscription) {
                order.disclaimerView.setText(order.getResources().getString(R.string.coupon_disclaimer, order.cartSummary.disclaimer));
                order.disclaimerView.setVisibility(View.VISIBLE);
            }

            // Show discount
            order.discountView.setVisibility(View.VISIBLE);
            order.discountAmountView.setVisibility(View.VISIBLE);

            // Hide coupon field
            order.couponInput.setVisibility(View.GONE);
            order.couponButton.setVisibility(View.GONE);

            String message = "";
            if (object.has("message")) {
                message = Html.fromHtml(object.getString("message")).toString();
            }

            // Show message
            if (message.length() > 0) {
                // Add non-blocking message from the server
                MessageBar.Builder bar = MessageBar.builder();
                bar.setActivity(order.activity);
                bar.setBackgroundColor(order.getResources().getColor(R.color.colorPrimary_80));
                bar.text = message;
                bar.duration = Snackbar.LENGTH_LONG;
                bar.build().show();
            } else {
                // Add non-blocking confirmation message
                MessageBar.Builder bar = MessageBar.builder();
                bar.setActivity(order.activity);
                bar.setBackgroundColor(order.getResources().getColor(R.color.colorPrimary_80));
                bar.text = order.getResources().getString(R.string.coupon_code_applied);
                bar.duration = Snackbar.LENGTH_LONG;
                bar.build().show();
            }
        }
    }
}
