/*
 * Turns a JSON object of keys to labels into an ordered label list and a label-to-key map, and
 * records the label of the preselected key.
 */
package app.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectOption {
	public ArrayList<String> values = new ArrayList<String>();
	public LinkedHashMap<String, String> keyMap = new LinkedHashMap<String, String>();
	public String selected;
	
	public SelectOption(JSONObject json, String selectedValue) throws JSONException{
		Iterator<String> keys;
		// selectedValue is a key, not a label, and getString throws if it is missing. A duplicate
		// label appears twice in values, but keyMap keeps the last key.
		selected = json.getString(selectedValue);
		keys = json.keys();
		while(keys.hasNext()){
			String key = keys.next();
			keyMap.put(json.getString(key), key);
			values.add(json.getString(key));
		}
	}
}
