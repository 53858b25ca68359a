/*
 * Holds a user's subscription state and keeps a copy in the "subscription" preferences. Given
 * JSON, the constructor hands it to loadFromJson, which sets each field, queues it on the shared
 * editor and applies the editor once at the end. Given null, it reads the fields back from those
 * preferences, giving the last stored state. Plan details such as dates, order, payment and totals
 * are filled only while the user has a subscription or one on hold.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import app.handlers.ApiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSubscription {
	public boolean  hasSubscription;
	public boolean  hasOnHold;
	public String   type;
	public String   status;
	public String   period;
	public String   paymentMethod;
	public String   startDate;
	public String   lastPaymentDate;
	public String   nextPaymentDate;
	public String   message;
	public boolean  freeMaster;
	public boolean  mastersLeft;
	public int      wavMasters;
	public String   action;
	public int      orderId;
	public boolean  shareAgreement;
	public boolean  needsPayment;
	/**
	 * Filled only from a non-empty "promotion" in the JSON and never stored, so an instance built
	 * from preferences keeps these defaults.
	 */
	public boolean  hasPromotion = false;
	public String   promotion    = "";
	public String   sku;
	/**
	 * Set, like totals below, only when hasSubscription or hasOnHold is true, and otherwise left
	 * null.
	 */
	public CustomerAddress extras;
	public ProductPrice totals;

	/**
	 * Opened first in the constructor, because loadFromJson queues every value on editor.
	 */
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	public Context context;

	public UserSubscription(JSONObject json, Context context) throws JSONException {
		prefs = context.getSharedPreferences("subscription", Context.MODE_PRIVATE);
		editor = prefs.edit();
		this.context = context;
		if (json != null) {
			ApiUtils.log("UserSubscription", "json is not null");
			loadFromJson(json);
		} else if (prefs != null) {
			hasSubscription = prefs.getBoolean("hasSubscription", false);
			type = prefs.getString("type", "free");
			editor.putString("type", type);
			freeMaster = prefs.getBoolean("freeMaster", false);
			editor.putBoolean("freeMaster", freeMaster);
			hasOnHold = prefs.getBoolean("hasOnHold", false);
			editor.putBoolean("hasOnHold", hasOnHold);
			shareAgreement = prefs.getBoolean("shareAgreement", false);
			editor.putBoolean("shareAgreement", shareAgreement);
			// Same condition as in loadFromJson, so the plan fields stored there are read back
			// only for a user who had them. Totals are rebuilt from the JSON text loadFromJson
			// stored, and text that does not parse throws JSONException out of the constructor.
			if (hasSubscription || hasOnHold) {
				mastersLeft = prefs.getBoolean("mastersLeft", false);
				editor.putBoolean("mastersLeft", mastersLeft);
				wavMasters = prefs.getInt("wavMasters", 0);
				editor.putInt("wavMasters", wavMasters);
				status = prefs.getString("status", "");
				editor.putString("status", status);
				period = prefs.getString("period", "");
				editor.putString("period", period);
				paymentMethod = prefs.getString("paymentMethod", "paypal");
				editor.putString("paymentMethod", paymentMethod);
				String manageUrl = prefs.getString("manageUrl", "");
				editor.putString("manageUrl", manageUrl);
				message = prefs.getString("message", "");
				action = prefs.getString("action", "");
				editor.putString("action", action);
				String orderStatus = prefs.getString("orderStatus", "");
				editor.putString("orderStatus", orderStatus);
				orderId = prefs.getInt("orderId", 0);
				editor.putInt("orderId", orderId);
				needsPayment = prefs.getBoolean("needsPayment", false);
				editor.putBoolean("needsPayment", needsPayment);
				sku = prefs.getString("sku", "");
				editor.putString("sku", sku);
				startDate = prefs.getString("startDate", "");
				editor.putString("startDate", startDate);
				lastPaymentDate = prefs.getString("lastPaymentDate", "");
				editor.putString("lastPaymentDate", lastPaymentDate);
				nextPaymentDate = prefs.getString("nextPaymentDate", "");
				editor.putString("nextPaymentDate", nextPaymentDate);
				ApiUtils.log("UserSubscription; Sku: ", sku);

				// Customer info
				extras = new CustomerAddress(null, this.context);

				// Order totals
				totals = new ProductPrice(this.context, new JSONObject(prefs.getString("totals","")));
			}
			ApiUtils.log("UserSubscription", "json is null");
		} else {
			// Reached only when getSharedPreferences gave null. The caller gets a JSONException,
			// as for a parse error.
			throw new JSONException("Error: JSON and sharedPreferences are NULL");
		}
	}

	/**
	 * A missing or mistyped key throws JSONException before editor.apply(). None of the queued
	 * values are then saved, while the fields set so far keep their new values.
	 */
	public void loadFromJson(JSONObject json) throws JSONException {
		hasSubscription = json.getBoolean("has_subscription");
		editor.putBoolean("hasSubscription", hasSubscription);
		type = json.getString("type");
		editor.putString("type", type);
		freeMaster = json.getBoolean("free_master");
		editor.putBoolean("freeMaster", freeMaster);
		hasOnHold = json.getBoolean("has_on_hold");
		editor.putBoolean("hasOnHold", hasOnHold);
		shareAgreement = json.getBoolean("share_agreement");
		editor.putBoolean("shareAgreement", shareAgreement);

		// The key is optional. An empty string leaves hasPromotion false and promotion as it was.
		if (json.has("promotion")) {
			String promotionText = json.getString("promotion");
			if (!promotionText.isEmpty()) {
				promotion = promotionText;
				hasPromotion = true;
			}
		}

		// JSON keys differ from the preference keys, e.g. "mastersleft" is stored as
		// "mastersLeft", and the constructor reads the latter.
		if (hasSubscription || hasOnHold) {
			mastersLeft = json.getBoolean("mastersleft");
			editor.putBoolean("mastersLeft", mastersLeft);
			wavMasters = json.getInt("wavmasters");
			editor.putInt("wavMasters", wavMasters);
			status = json.getString("status");
			editor.putString("status", status);
			period = json.getString("period");
			editor.putString("period", period);
			paymentMethod = json.getString("payment_method");
			editor.putString("paymentMethod", paymentMethod);
			String manageUrl = json.getString("manage_url");
			editor.putString("manageUrl", manageUrl);
			// The message is HTML-decoded and kept only in the field, never queued on the editor.
			message = Html.fromHtml(json.getString("message")).toString();
			action = json.getString("action");
			editor.putString("action", action);
			String orderStatus = json.getString("order_status");
			editor.putString("orderStatus", orderStatus);
			orderId = json.getInt("order_id");
			editor.putInt("orderId", orderId);
			needsPayment = json.getBoolean("needs_payment");
			editor.putBoolean("needsPayment", needsPayment);
			sku = json.getString("sku");
			editor.putString("sku", sku);
			extras = new CustomerAddress(json, this.context);
			startDate = json.getString("start_date");
			editor.putString("startDate", startDate);
			nextPaymentDate = json.getString("next_payment_date");
			editor.putString("nextPaymentDate", nextPaymentDate);
			lastPaymentDate = json.getString("last_payment_date");
			editor.putString("lastPaymentDate", lastPaymentDate);

			// Stored as JSON text so the preferences path can rebuild a ProductPrice from it.
			JSONObject totalsJson = json.getJSONObject("totals");
			editor.putString("totals", totalsJson.toString());
			totals = new ProductPrice(this.context, totalsJson);
		}
		// apply() writes all queued values together in the background, and this is the only place
		// this class saves them.
		editor.apply();
	}
}
