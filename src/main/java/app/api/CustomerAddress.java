/*
 * Builds a customer's billing address from a server JSON response or, when none is given, from the
 * "customerAddress" preferences file, and stages each field on a preference editor. The
 * constructor opens the editor first because setState and setCurrency write through it. toJson
 * rebuilds the request body from whatever the public fields hold when it is called, so fields
 * changed after construction are sent.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.handlers.ApiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAddress {
	public String firstName;
	public String lastName;
	public String city;
	public String state;
	public String address;
	public String country;
	public String postCode;
	public String currency;
	
	public SharedPreferences prefs = null;
	public SharedPreferences.Editor editor = null;
	public JSONObject billingJson;
	
	/**
	 * With a non-null json, every billing_* key and "currency" must be present. A missing key
	 * makes getString throw before apply is reached, so none of the staged writes are stored.
	 */
	public CustomerAddress(JSONObject json, Context c) throws JSONException{
		
		prefs = c.getSharedPreferences("customerAddress", Context.MODE_PRIVATE);
		editor = prefs.edit();
		
		if(json != null){
			JSONObject billingAddress = json.getJSONObject("billing_address");
			
			firstName = billingAddress.getString("billing_first_name");
			editor.putString("firstName", firstName);
			
			lastName = billingAddress.getString("billing_last_name");
			editor.putString("lastName", lastName);
			
			city = billingAddress.getString("billing_city");
			editor.putString("city", city);
			
			setState(billingAddress.getString("billing_state"));
			
			address = billingAddress.getString("billing_address_1");
			editor.putString("address", address);
			
			country = billingAddress.getString("billing_country");
			editor.putString("country", country);
			
			postCode = billingAddress.getString("billing_postcode");
			editor.putString("postCode", postCode);
			
			setCurrency(json.getString("currency"));
			
			// The keys lose their billing_ prefix, so billing_address_1 becomes address_1. This is
			// the same shape toJson produces.
			billingJson = new JSONObject();
			billingJson.put("first_name", firstName);
			billingJson.put("last_name", lastName);
			billingJson.put("address_1", address);
			billingJson.put("city", city);
			billingJson.put("state", state);
			billingJson.put("country", country);
			billingJson.put("postcode", postCode);
			
			editor.apply();
			ApiUtils.log("CUSTOMERADDRESS; COUNTRY", country);
		}
		else{
			// Each value is read back with "" as the default for a key that was never saved, and
			// is staged on the editor again.
			if(prefs != null){
				firstName = prefs.getString("firstName", "");
				editor.putString("firstName", firstName);
				
				lastName = prefs.getString("lastName", "");
				editor.putString("lastName", lastName);
				
				city = prefs.getString("city", "");
				editor.putString("city", city);
				
				setState(prefs.getString("state", ""));
				
				address = prefs.getString("address", "");
				editor.putString("address", address);
				
				country = prefs.getString("country", "");
				editor.putString("country", country);
				
				postCode= prefs.getString("postCode", "");
				editor.putString("postCode", postCode);
				
				setCurrency(prefs.getString("currency", ""));
				
			} 
			else {
				throw new JSONException("Error: JSON and sharedPreferences are NULL");
			}
		} 
	}
	
	/**
	 * Refreshes billingJson from the current fields, creating it when the constructor took the
	 * preferences path. It then nests the result under "billing_address", beside top-level names
	 * and the currency.
	 */
	public JSONObject toJson() throws JSONException{
		
		if(billingJson == null){
			billingJson = new JSONObject();
		}
		billingJson.put("first_name", firstName);
		billingJson.put("last_name", lastName);
		billingJson.put("address_1", address);
		billingJson.put("city", city);
		billingJson.put("state", state);
		billingJson.put("country", country);
		billingJson.put("postcode", postCode);
		
		JSONObject json = new JSONObject();
		json.put("billing_address", billingJson);
		// Shipping address is sent empty
		json.put("first_name", firstName);
		json.put("last_name", lastName);
		json.put("shipping_address","");
		json.put("currency", currency);
		return json;
	}
	
	/**
	 * Like setState, this only stages the value on the editor; the value reaches the file when
	 * apply runs on that editor.
	 */
	public void setCurrency(String currency){
		this.currency = currency;
		editor.putString("currency", currency);
	}
	
	public void setState(String state){
		this.state = state;
		editor.putString("state", state);
	}
}
