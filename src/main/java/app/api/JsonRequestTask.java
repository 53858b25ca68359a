/*
 * Runs one authorised JSON GET off the main thread and passes the parsed reply to a GetCallback on
 * the main thread. The caller sets the public callback before execute. The optional dialog shows
 * its default waiting text until the task finishes or is cancelled.
 */
package app.api;

import android.os.AsyncTask;

import java.io.IOException;

import app.handlers.ApiUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequestTask extends AsyncTask<String, String, JSONObject> {
	public GetCallback callback;
	public String url;
	public String token;
	public MessageDialog dialog;

	public interface GetCallback{
		void onResponse(JSONObject json) throws JSONException;
	}
	public JsonRequestTask(String url, String timeStamp, String token,  MessageDialog messageDialog) {
		this.url = url;
		this.token = token;
		this.dialog = messageDialog;
	}

	/**
	 * Only the fields are used. A null or empty element 1 gives null, and parse or I/O failures
	 * are reported to Firebase Crashlytics and also give null.
	 */
	@Override
	protected JSONObject doInBackground(String... uri) {
		app.web.HttpGetClient client = new app.web.HttpGetClient();
		JSONObject response = null;
		try {
			ApiUtils.log("JSON Request", "Calling to: " + url);
			String[] result = client.get(url, token);
			if(result[1] != null && result[1].length() != 0){
				response = new JSONObject(result[1]);
			}
		} catch (JSONException|IOException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return response;
	}
	
	@Override
	protected void onCancelled() {
		if(dialog != null){
			if(dialog.isShowing()){
				dialog.dismiss();
			}
		}
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(JSONObject result) {
		// The callback may be handed null. A JSONException it throws is logged rather than
		// rethrown.
		if(callback != null) {
			if(dialog != null){
				if(dialog.isShowing()){
					dialog.dismiss();
					}
				}
			try {
				callback.onResponse(result);
			} catch (JSONException e) {
				AppLog.logException(e, e);
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(dialog != null){
			dialog.showProcessingDialog("", true);
		}
	}
	
}
