/*
 * Parses one product's price entry into a raw price, display text, tax, total and a small
 * attribute map. The display text starts as the HTML-stripped "price_with_currency" or the bare
 * price. When a currency code is given, it is replaced by a locally formatted per-month string.
 */
package app.api;

import android.content.Context;
import android.text.Html;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPrice {
	public NumberFormat formatter;
	public Map<String, String> attributes = new HashMap<String, String>();
	public int variationId;
	public String priceText;
	public String displayPrice;
	public double tax;
	public String total;
	public Context context;
	
	public ProductPrice(Context context, JSONObject json) throws JSONException{
	    this.context = context;
		priceText = json.getString("price");
        if(json.has("price_with_currency")) {
            displayPrice = Html.fromHtml(json.getString("price_with_currency")).toString();
        }
        else {
            displayPrice = priceText;
        }
        tax = json.getDouble("tax");
        total = Html.fromHtml(json.getString("total")).toString();
		if(json.has("currency")){
            formatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
			formatter.setCurrency(Currency.getInstance(json.getString("currency"))); // set currency to simplify use of
			// function
			formatter.setMaximumFractionDigits(2);
			// With zero to two fraction digits, a price of "10" formats without decimals and "9.5"
			// keeps one.
			formatter.setMinimumFractionDigits(0);
            displayPrice = formatter.format(Double.parseDouble(priceText))+ " / " + context.getResources().getString(R
                    .string.month).toLowerCase();
		}
		if(json.has("variation_id")){
			variationId = json.getInt("variation_id");
		}
		
		// "attributes" is required. Its three known keys are copied under shorter names, and
		// "format" is lowercased.
		JSONObject attrib = json.getJSONObject("attributes");
			if(attrib.has("pa_subscription-type")){
				attributes.put("type", attrib.getString("pa_subscription-type"));
			}
			if(attrib.has("pa_renewal-period")){
				attributes.put("renewal-period", attrib.getString("pa_renewal-period"));
			}
			if(attrib.has("format")){
				attributes.put("format", attrib.getString("format").toLowerCase());
			}
	}
}
