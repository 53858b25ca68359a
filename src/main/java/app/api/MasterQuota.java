/*
 * Holds a remaining count for each format in memory and mirrors each count to the "singleMaster"
 * preferences file. Given JSON, every key becomes a count. Without JSON, the four known formats
 * are reloaded from preferences, each defaulting to 0.
 */
package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterQuota {

	public Map<String, Integer> counts = new HashMap<>();
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;

	public MasterQuota(JSONObject json,  Context context) throws JSONException {
		prefs = context.getSharedPreferences("singleMaster", Context.MODE_PRIVATE);
		editor = prefs.edit();
		if (json != null) {
			Iterator<String> iter = json.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				int countLeft = json.getInt(key);
				this.saveCount(key, countLeft);
			}
			Log.d("LorsaDex", "setValues called");
		} else if (prefs != null) {
			// Each reloaded value is also written back through saveCount, so the map and the
			// stored file hold the same numbers.
			this.saveCount("m4a", prefs.getInt("m4a", 0));
			this.saveCount("mp3", prefs.getInt("mp3", 0));
			this.saveCount("wav", prefs.getInt("wav", 0));
			this.saveCount("hd", prefs.getInt("hd", 0));
		} else {
			throw new JSONException("Error: JSON and sharedPreferences are NULL");
		}
	}

	/**
	 * Reads the in-memory map, so it returns null if no "m4a" key was saved. getMp3 instead reads
	 * preferences and falls back to 0.
	 */
	public Integer getM4a() {
		return this.counts.get("m4a");
	}

	public Integer getMp3() {
		return prefs.getInt("mp3", 0);
	}

	public final void saveCount(String name, int count) {
		this.counts.put(name, count);
		this.editor.putInt(name, count);
		this.editor.apply();
	}

}
