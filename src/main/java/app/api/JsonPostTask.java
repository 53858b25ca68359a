/*
 * Runs one JSON POST off the main thread and hands the parsed reply to a PostCallback on the main
 * thread. A caller assigns the public callback field before execute. The optional dialog is shown
 * before the request and dismissed on completion or cancellation.
 */
package app.api;

import android.os.AsyncTask;

import java.io.IOException;

import app.handlers.ApiUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPostTask extends AsyncTask<String, String, JSONObject> {
	public PostCallback callback;
	public String url;
	public JSONObject body;
	public String token;
	public MessageDialog dialog;

	public JsonPostTask(String url, JSONObject body, String token, MessageDialog messageDialog) {
		this.url = url;
		this.body = body;
		this.token = token;
		this.dialog = messageDialog;
	}

	public interface PostCallback{
		void onResponse(JSONObject json) throws JSONException;
	}

		/**
		 * The varargs are ignored, and url, body and token come from the fields. Element 1 of the
		 * client's result is parsed as the reply. A null or empty reply, an unparseable one or an
		 * I/O failure all yield null, and the last two are first reported to Firebase Crashlytics.
		 */
		@Override
		protected JSONObject doInBackground(String... uri) {
			app.net.HttpPostClient client = new app.net.HttpPostClient();
			JSONObject response = null;
			try {
				
				ApiUtils.log("JSON Request", "Calling to: " + url);
				String[] result = client.post(url, body, token);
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
			// The dialog is dismissed here only when a callback is set. The callback can receive
			// null and must check for it.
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
