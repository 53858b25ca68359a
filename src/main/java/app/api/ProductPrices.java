/*
 * Holds subscription and single-master prices keyed by product slug and turns them into display
 * text for the current user. Prices come from the given response, else from the "products" entry
 * cached in "user_data", else from a background POST whose PricesCallback later fills this same
 * object. On every path applyPrices rebuilds the map, formats per-month prices, chooses free,
 * included or paid text for each master format, and caches the prices. Until it has run, the map
 * is empty and every getter returns null.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.handlers.ApiUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductPrices {
	public JSONObject json;
	public UserSubscription subscription;
	public MasterQuota addonInfo;
	public String currency = "EUR";
	public NumberFormat priceFormat;
	
	public Context context;
	public SharedPreferences prefs;
	public Map<String, ProductPrice> products = new HashMap<String, ProductPrice>();
	
	
	/**
	 * json is stored before any applyPrices call because that method reads user_subscription and
	 * single_master from it.
	 */
	public ProductPrices(JSONObject json, Context c) throws JSONException{
		this.context = c;
		prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
		this.json = json;
		if(this.json != null && this.json.has("prices")){
			FirebaseCrashlytics.getInstance().setCustomKey("GetPricing","JSON is OK");
			JSONObject prices = this.json.getJSONObject("prices");
			FirebaseCrashlytics.getInstance().setCustomKey("products",prices.toString());
			applyPrices(prices);
			savePrices(prices);
        }
		else {
			
			// The cache path applies saved prices while this.json may be null or lack "prices". In
			// that case UserSubscription and MasterQuota receive null.
			if(prefs != null & prefs.getString("products", null) != null){
				FirebaseCrashlytics.getInstance().setCustomKey("GetPricing","SharedPref");
                JSONObject prices = new JSONObject(prefs.getString("products", null));
                FirebaseCrashlytics.getInstance().setCustomKey("products",prices.toString());
                applyPrices(prices);
			}
			else{
				FirebaseCrashlytics.getInstance().setCustomKey("GetPricing","NO JSON or SharedPref");
				JSONObject postData = new JSONObject();
				String url = ApiUtils.getUrl("prices", context);
				// The request has an empty body and no dialog. Because execute returns at once,
				// the constructor finishes with the map still empty, and the callback fills it
				// later on the main thread.
				JsonPostTask task = new JsonPostTask(url, postData, ApiUtils.getToken(c), null);
				task.callback = new PricesCallback(this);
				task.execute();
			}
		}
	}

	public ProductPrice basicMonthly(){
		return products.get("basic-account-month");
	}
	
	public ProductPrice basicYearly(){
		return products.get("basic-account-year");
	}
	
	public ProductPrice getProduct(String key){
		return products.get(key);
	}
	
	public ProductPrice masterHd(){
		return products.get("master-hd");
	}

	/**
	 * m names a format, so "mp3" checks "master-mp3". The test matches the free or included text
	 * that applyPrices wrote into displayPrice, and a missing product throws NullPointerException.
	 */
	public boolean isIncluded(String m) {
		String productKey = "master-" + m;
		return getProduct(productKey).displayPrice.contains(context.getResources().getString(R.string.free)) || getProduct(productKey).displayPrice.contains(context.getResources().getString(R.string.included));	}
	
	public ProductPrice masterM4a(){
		return products.get("master-m4a");
	}
	
	public ProductPrice masterMp3(){
		return products.get("master-mp3");
	}
	
	public ProductPrice proMonthly(){
		return products.get("pro-account-month");
	}
	
	public ProductPrice proYearly(){
		return products.get("pro-account-year");
	}
	
	/**
	 * Stored under "products", the entry the constructor's cache path reads back.
	 */
	public void savePrices(JSONObject prices){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("products", prices.toString());
		editor.apply();
	}
	
	/**
	 * prices needs "currency", "subscription" and "master", plus every slug used below. A missing
	 * slug makes its getter return null, and the next dereference throws.
	 */
	public void applyPrices(JSONObject prices) throws JSONException{

		currency = prices.getString("currency");
		priceFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
		priceFormat.setCurrency(Currency.getInstance(prices.getString("currency"))); // set currency to simplify use of function
		priceFormat.setMaximumFractionDigits(2);
		priceFormat.setMinimumFractionDigits(0);
		// These settings allow zero to two decimals and keep at most three integer digits.
		priceFormat.setMaximumIntegerDigits(3);
		JSONObject subscriptionInfo = null;
		
		JSONObject masterInfo = null;


		if(this.json != null && this.json.has("user_subscription")){
			subscriptionInfo = this.json.getJSONObject("user_subscription");
			ApiUtils.log("GetProducts", "User_Subscription is not null");
        }
		else{
			ApiUtils.log("GetProducts", "User_Subscription is null");
		}
		
		if(this.json != null && this.json.has("single_master")){
			masterInfo = this.json.getJSONObject("single_master");
		}

		subscription = new UserSubscription(subscriptionInfo, context);
		addonInfo = new MasterQuota(masterInfo, context);
		
		Iterator<String> keys;

		JSONObject subscriptionsObject = prices.getJSONObject("subscription");
		JSONObject singleProductsObject = prices.getJSONObject("master");
		keys = subscriptionsObject.keys();

		// Master entries are added after subscription entries, so a slug present in both keeps the
		// master price.
		while(keys.hasNext() ){
			String nextKey = keys.next();
			products.put(nextKey, new ProductPrice(context, subscriptionsObject.getJSONObject(nextKey)));
		}
		
		keys = singleProductsObject.keys();

		while(keys.hasNext() ){
			String nextKey = keys.next();
			products.put(nextKey, new ProductPrice(context, singleProductsObject.getJSONObject(nextKey)));
		}
		
		// Monthly plans show the raw price, while the yearly lines below divide by 12; a yearly
		// "120" shows as 10 per month.
		basicMonthly().displayPrice = priceFormat.format(Double.parseDouble(basicMonthly().priceText))+ " / " + context.getResources().getString(R.string.month).toLowerCase();
		proMonthly().displayPrice = priceFormat.format(Double.parseDouble(proMonthly().priceText))+ " / " + context.getResources().getString(R.string.month).toLowerCase();
		unlimitedMonthly().displayPrice = priceFormat.format(Double.parseDouble(unlimitedMonthly().priceText))+ " / " + context.getResources().getString(R.string.month).toLowerCase();
		studioMonthly().displayPrice = priceFormat.format(Double.parseDouble(studioMonthly().priceText)) + " / " + context.getResources().getString(R.string.month).toLowerCase();
		basicYearly().displayPrice = priceFormat.format(Double.parseDouble(basicYearly().priceText)/12)+ " / " + context.getResources().getString(R.string.month).toLowerCase();
		proYearly().displayPrice = priceFormat.format(Double.parseDouble(proYearly().priceText)/12)+ " / " + context.getResources().getString(R.string.month).toLowerCase();
		unlimitedYearly().displayPrice = priceFormat.format(Double.parseDouble(unlimitedYearly().priceText)/12)+ " / " + context.getResources().getString(R.string.month).toLowerCase();
		studioYearly().displayPrice = priceFormat.format(Double.parseDouble(studioYearly().priceText)/12)+ " / " + context.getResources().getString(R.string.month).toLowerCase();

		// The M4A and MP3 blocks follow the same order. With no subscription and no add-on credit,
		// they show the free text if freeMaster is set, or the full price otherwise. With add-on
		// credit but no subscription, they show the count, so 3 gives "3 " plus the included text.
		// Any subscription shows the included text alone.
		if(!subscription.hasSubscription && addonInfo.getM4a() <= 0){
			// Present FORMAT price for M4A
			//Case: No subscription or addon available
			if(subscription.freeMaster == true){
                masterM4a().displayPrice = context.getResources().getString(R.string.free);
            }
			else{
                masterM4a().displayPrice = priceFormat.format(Double.parseDouble(masterM4a().priceText));
			}
		}
		else if(addonInfo.getM4a() > 0 && !subscription.hasSubscription) {
			//case: Addons are available, but no subscription
			masterM4a().displayPrice = addonInfo.getM4a() + " " + context.getResources().getString(R.string.included);
		}
		else{
			masterM4a().displayPrice = context.getResources().getString(R.string.included);
		}
		
		if(!subscription.hasSubscription && addonInfo.getMp3() <= 0){
			//case: No subscription available
            if(subscription.freeMaster == true){
                masterMp3().displayPrice = context.getResources().getString(R.string.free);
            }
            else{
                masterMp3().displayPrice = priceFormat.format(Double.parseDouble(masterMp3().priceText));
            }
		}
		else if(addonInfo.getMp3() > 0 && !subscription.hasSubscription) {
			//case: Addons are available, but no subscription
			masterMp3().displayPrice = addonInfo.getMp3() + " " + context.getResources().getString(R.string.included);
		}
		else{
			masterMp3().displayPrice =  context.getResources().getString(R.string.included);
		}
		
		// WAV and HD follow one order: pro with masters left shows wavMasters for both formats,
		// then add-on credit for the format, then pro without masters left at half price, then
		// unlimited or studio as included, and otherwise the full price.
		if(subscription.type.equals("pro") && subscription.mastersLeft){
			masterWav().displayPrice = subscription.wavMasters + " " + context.getResources().getString(R.string.included);
		}
		else if(addonInfo.counts.get("wav") > 0){
			masterWav().displayPrice  = addonInfo.counts.get("wav") + " " + context.getResources().getString(R.string.included);
		}
		else if (subscription.type.equals("pro") && !subscription.mastersLeft){
			// This lowers the shared priceFormat to one decimal, so HD is also formatted that way
			// once WAV takes this branch; for example "7" halved gives 3.5.
			priceFormat.setMaximumFractionDigits(1);
			masterWav().displayPrice = priceFormat.format(Double.parseDouble(masterWav().priceText)/2);
		}
		else if(subscription.type.equals("unlimited") || subscription.type.equals("studio")){
			masterWav().displayPrice = context.getResources().getString(R.string.included);
		}
		else {
			masterWav().displayPrice = priceFormat.format(Double.parseDouble(masterWav().priceText));
		}
		if(subscription.type.equals("pro") && subscription.mastersLeft){
			masterHd().displayPrice = subscription.wavMasters + " " + context.getResources().getString(R.string.included);
		}
		else if(addonInfo.counts.get("hd") > 0){
			masterHd().displayPrice  = addonInfo.counts.get("hd") + " " + context.getResources().getString(R.string.included);
		}
		else if (subscription.type.equals("pro") && !subscription.mastersLeft){
			priceFormat.setMaximumFractionDigits(1);
			masterHd().displayPrice = priceFormat.format(Double.parseDouble(masterHd().priceText)/2);
		}
		else if(subscription.type.equals("unlimited") || subscription.type.equals("studio")){
			masterHd().displayPrice = context.getResources().getString(R.string.included);
		}
		else {
			masterHd().displayPrice = priceFormat.format(Double.parseDouble(masterHd().priceText));
		}
		
		// Caching after every apply lets a later construction without a response reuse these
		// prices.
		savePrices(prices);

	}
	
	public ProductPrice studioMonthly(){
		return products.get("studio-account-month");
	}
	
	public ProductPrice studioYearly(){
		return products.get("studio-account-year");
	}
	
	public ProductPrice unlimitedMonthly(){
		return products.get("unlimited-account-month");
	}
	
	public ProductPrice unlimitedYearly(){
		return products.get("unlimited-account-year");
	}
	
	public ProductPrice masterWav(){
		return products.get("master-wav");
	}

}
