/*
 * Adds an optional discount, a tax rate with its label and a disclaimer message to the base price
 * parsing. Absent keys leave 0.0 or null.
 */
package app.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDiscount extends ProductPrice {
	public double discount = 0.0;
	public double taxRate = 0.0;
	public String taxLabel;
	public String disclaimer;
	public ProductDiscount(Context c, JSONObject json) throws JSONException {
		super(c, json);
		if(json.has("discount")) discount = json.getDouble("discount");
		// When tax_rates is present, it must hold both "rate" and "label", or the getters throw.
		if(json.has("tax_rates")) {
			JSONObject tax = json.getJSONObject("tax_rates");
			taxRate = tax.getDouble("rate");
			taxLabel = tax.getString("label");
		}
		if(json.has("message")) {
			disclaimer = json.getString("message");
		}
	}

	
}
