/*
 * Turns one order's JSON into display fields. The constructor reads every field, and any missing
 * key throws JSONException. It decodes the HTML total, puts a localized label in place of the
 * payment method for unpaid or zero-total orders, and rebuilds the product name of a variation
 * from the order meta.
 */
package app.api;

import android.content.Context;
import android.text.Html;

import app.handlers.ApiUtils;

import lorsadex.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem {
	public String orderId;
	public String total;
	public String date;
	public String status;
	public String payUrl;
	public String product;
	public int variationId;
	public String paymentMethod;

	public OrderItem(Context context, JSONObject json) throws JSONException {
		orderId = json.getString("order_id");
		total = Html.fromHtml(json.getString("total")).toString();
		date = json.getString("date");
		status = json.getString("status");
		payUrl = json.getString("pay_url");
		product = json.getString("product");
		variationId = json.getInt("variation_id");
		paymentMethod = json.getString("payment_method");
		// A pay URL other than the text "null" means the order still needs paying, so the pay
		// prompt is shown. Otherwise, a zero total not paid by PayPal shows the coupon label.
		if (!payUrl.equals("null")) paymentMethod = context.getResources().getString(R.string.click_to_pay);
		else if (total.equals("0.00\u20ac") && !paymentMethod.equals("PayPal")) paymentMethod = context.getResources().getString(R.string.coupon);
		if (variationId != 0) {
			// Are we on the old version?
			JSONArray meta = json.getJSONArray("meta");
			// With two or more meta entries, the first two values become the product, e.g. "Red"
			// and "XL" give "Red | XL".
			if (meta.length() > 1) {
				JSONObject meta1 = meta.getJSONObject(0);
				JSONObject meta2 = meta.getJSONObject(1);
				product = meta1.getString("value") + " | " + meta2.getString("value");
				ApiUtils.log("WC_Order", "Old version for product: " + product);
			}
		}
	}
}
