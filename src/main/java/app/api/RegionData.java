/*
 * Lists country and state display names for address pickers and maps each name back to its code.
 * The constructor fills the country lists once and then calls loadCountry, which picks a country
 * and refreshes its state names. stateKey is set before that first load, and it decides whether a
 * state is preselected or a prompt is shown.
 */
package app.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionData {
	public Context context;
	public JSONObject states;
	public JSONObject countries;
	public ArrayList<String> stateNames = new ArrayList<>();
	public ArrayList<String> countryNames = new ArrayList<>();
	public LinkedHashMap<String, String> countryNameToCode = new LinkedHashMap<>();
	public LinkedHashMap<String, String> stateNameToCode = new LinkedHashMap<>();
	
	public JSONObject stateObject;
	public String stateKey;
	
	public String stateName;
	public String countryName;
	public boolean hasStates;
	
	public String getCountryCode(final String name){
		return countryNameToCode.get(name);
	}
	
	public RegionData(final Context c, final JSONObject billingData, final String selectedCountryCode, final String selectedStateCode) throws JSONException{
		this.stateKey = selectedStateCode;
		context = c;
		states = billingData.getJSONObject("states");
		countries = billingData.getJSONObject("countries");
		// Names follow the order of countries.names(), so {"DE":"Germany"} adds "Germany" and maps
		// it to "DE". Appending "" turns any value into a string. Two codes sharing a name both
		// stay in the list, but the map keeps the later code.
		for(int i = 0; i < countries.names().length(); i++){
			String key = countries.names().getString(i);
			String country = countries.get(countries.names().getString(i)) +"";
			countryNames.add(country);
			countryNameToCode.put(country, key);
		}
				
		loadCountry(selectedCountryCode);
	}

	/**
	 * If this country does not contain stateKey, the "select state" prompt becomes stateName and
	 * the first entry of stateNames, ahead of the real names that loadCountry appends next.
	 * Without states, hasStates is false, so loadCountry skips its loop even though stateObject
	 * keeps its earlier value.
	 */
	public final void loadStates(String countryCode) throws JSONException{
		if(states.has(countryCode)){
			stateObject = states.getJSONObject(countryCode);
			hasStates = true;
			if(stateKey != null && stateObject.has(stateKey)) {
				stateName = stateObject.getString(stateKey);
			}
			else {
				stateName = context.getResources().getString(R.string.select_state);
				stateNames.add(stateName);
			}
		}
		else{
			hasStates = false;
		}
	}
	
	public void loadCountry(String countryCode) throws JSONException {
		
		stateNames.clear();
		
		if(countries.has(countryCode)){
			loadStates(countryCode);
			this.countryName = countries.getString(countryCode);
		}
		else{
			// An unknown code falls back to "US", and this throws JSONException if "US" is also
			// missing. The states are looked up by the code, as above.
			this.countryName = countries.getString("US");
			countryCode = "US";
			loadStates(countryCode);
		}
		
		// Each state name is added after any prompt, and it is mapped to its code for reverse
		// lookup.
		if(hasStates){
			for(int i = 0; i < stateObject.names().length(); i++){
				String key = stateObject.names().getString(i);
				String state = stateObject.get(stateObject.names().getString(i)) +"";
				stateNames.add(state);
				stateNameToCode.put(state, key);
			}
		}
	}
}
