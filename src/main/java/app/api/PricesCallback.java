/*
 * Feeds a prices reply into an existing ProductPrices once a POST completes; a null reply leaves
 * it unchanged.
 */
package app.api;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class PricesCallback implements JsonPostTask.PostCallback{
	public final ProductPrices pricing;
	public PricesCallback(ProductPrices pricing){
		this.pricing = pricing;
	}
	@Override
	public void onResponse(JSONObject response) throws JSONException {
		if(response != null){
			FirebaseCrashlytics.getInstance().setCustomKey("getPricesResponse",response.toString());
			JSONObject prices = response.getJSONObject("prices");
			
			// Set before applyPrices, because that method reads user_subscription and
			// single_master from this json.
			pricing.json = response;
			
			pricing.applyPrices(prices);
			pricing.savePrices(prices);
		}
	}
}
