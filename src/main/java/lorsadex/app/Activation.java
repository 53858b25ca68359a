/*
 * Lets a user activate an account, either by opening an activation link or by asking the server to
 * resend one. onCreate reads the stored user id and email, shows any error passed in the intent,
 * and calls activateAccount at once for a link launch; each later onResume repeats that call.
 * activateAccount posts the user id, passkey and password to the activate endpoint. On a good
 * response it saves the returned profile fields and opens Main. The resend button posts only the
 * user id. onDestroy detaches and cancels both requests.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.api.JsonPostTask;
import app.api.MessageDialog;
import app.api.ProductPrices;

import app.handlers.ApiUtils;
import app.handlers.ResponseChecker;

import app.logging.AppLog;
import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;

public class Activation extends AppCompatActivity {
	public Context context;
	public Activity activity;
	public String userId, password, linkUserId, email, passkey;
	public TextView statusText;
	public Button sendButton;
	public JsonPostTask activationRequest;
	public JsonPostTask sendRequest;
	public Intent launchIntent;
	/**
	 * True until the first onResume runs, so the resume that follows onCreate does not send a
	 * second activation.
	 */
	public Boolean firstResume = true;

	public void ForgotPassWord(View view) {
		Intent FP_Intent = new Intent(this, ForgotPassWord.class);
		startActivity(FP_Intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		this.finish();
	}

	public void Login(View view) {
		Intent login_Intent = new Intent(this, Login.class);
		startActivity(login_Intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation);

		// Obtain the shared Tracker instance.
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		Tracker tracker = application.getTracker();
		tracker.set("&cd", getResources().getString(R.string.title_activity_activation));
		tracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Init vars
		SharedPreferences prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
		launchIntent = getIntent();
		String action = launchIntent.getAction();
		String errorMessage = launchIntent.getStringExtra("errorMessage");
		passkey = "";
		context = this;
		activity = this;
		statusText = (TextView) findViewById(R.id.tvActivation);
		sendButton = (Button) findViewById(R.id.bSend);
		userId = prefs.getString("user_id","");
		// The password comes only from the launching intent; without that extra, an empty string
		// is sent.
		password = launchIntent.hasExtra("password") ? launchIntent.getStringExtra("password") : "";
		email = prefs.getString("email","");
		ApiUtils.log("Email: ", email);
		ApiUtils.log("ID: ", userId);
		String message = getResources().getString(R.string.activation_message);
		// The activation_message string is formatted with the stored email.
		statusText.setText(String.format(message, email));

		// If launched from a link, return with the link vars
		if (Intent.ACTION_VIEW.equals(action)) {
			activateAccount();
		}

		if (errorMessage != null && errorMessage.length() > 0) {
			MessageBar.Builder builder = MessageBar.builder();
			builder.setActivity(activity);
			builder.text = errorMessage;
			builder.duration = Snackbar.LENGTH_LONG;
			builder.red().show();
		}

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject data = new JSONObject();
				try {
					data.put("user_id", userId);
				} catch (JSONException e) {
					AppLog.logException(e, e);
				}
				sendRequest = new JsonPostTask(ApiUtils.getUrl("send-activation", context),
											   data,
											   ApiUtils.getToken(context),
											   new MessageDialog(context));
				sendRequest.callback = new JsonPostTask.PostCallback() {
					@Override
					public void onResponse(JSONObject json) throws JSONException {
						// Only a response that ResponseChecker accepts shows its message, and the
						// server's HTML is reduced to plain text first.
						if (ResponseChecker.checkResponse(json, context, activity)) {
							MessageBar.Builder builder = MessageBar.builder();
							builder.setActivity(activity);
							builder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
							builder.setMessage(Html.fromHtml(json.getString("message")).toString());
							builder.duration = Snackbar.LENGTH_LONG;
							builder.build().show();
						}
					}
				};
				sendRequest.execute();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Each request that was started loses its callback and is cancelled, so neither keeps the
		// activity's handler after destruction.
		if (activationRequest != null) {
			activationRequest.callback = null;
			activationRequest.cancel(true);
		}
		if (sendRequest != null) {
			sendRequest.callback = null;
			sendRequest.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every resume after the first retries activation with the same launch intent.
		if (! firstResume) {
			activateAccount();
		}
		firstResume = false;
	}

	/**
	 * Uses the link's u_id and passkey when the intent has a data URI. Otherwise it posts the
	 * stored user id and the passkey set in onCreate, which starts empty.
	 */
	public void activateAccount() {
		try {

		// If launched from a link, return with the link vars
		Uri data = launchIntent.getData();
		if (data != null) {
			linkUserId = data.getQueryParameter("u_id");
			passkey = data.getQueryParameter("passkey");
			// The link id is accepted when it matches the stored id or no id is stored. For
			// example, stored "" and link "42" make userId "42", while stored "7" and link "42"
			// show an error and send nothing.
			if (userId.equals(linkUserId) || userId.length() == 0) {
				userId = linkUserId;
			} else {
				MessageBar.Builder builder = MessageBar.builder();
				builder.setActivity(activity);
				builder.text = "This activation link is for a different account";
				builder.duration = Snackbar.LENGTH_LONG;
				builder.red().show();
				return;
			}
		}

		// Create POST data
		JSONObject message = new JSONObject();
		try {
			message.put("user_id", userId);
			message.put("passkey", passkey);
			message.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// Make the API call
		activationRequest = new JsonPostTask(ApiUtils.getUrl("activate", context),
											 message,
											 ApiUtils.getToken(context),
											 new MessageDialog(context));
		activationRequest.callback = new JsonPostTask.PostCallback() {
			@Override
			public void onResponse(JSONObject json) throws JSONException {
				if (ResponseChecker.checkResponse(json, context, activity)) {
					SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();

					// Each field is written only when present and non-empty, so a blank value
					// never erases what is stored.
					if (json.has("user_id")) {
						String userId = json.getString("user_id");
						if (userId.length() > 0) editor.putString("user_id", userId);
					}

					if (json.has("user_nicename")) {
						String username = json.getString("user_nicename");
						if (username.length() > 0) editor.putString("username", username);
					}

					// "username" is checked after "user_nicename", so when both are non-empty the
					// "username" value wins. The two email keys follow the same order.
					if (json.has("username")) {
						String username = json.getString("username");
						if (username.length() > 0) editor.putString("username", username);
					}

					if (json.has("user_email")) {
						String email = json.getString("user_email");
						if (email.length() > 0) editor.putString("email", email);
					}

					if (json.has("email")) {
						String email = json.getString("email");
						if (email.length() > 0) editor.putString("email", email);
					}

					if (json.has("token")) {
						String bearer = json.getString("token");
						if (bearer.length() > 0) editor.putString("bearer", bearer);
					}

					// The ProductPrices instance is built from the whole response and is not kept.
					if (json.has("prices")) {
						new ProductPrices(json, context);
					}

					if (json.has("update")) {
						boolean updateNeeded = json.getBoolean("update");
						editor.putBoolean("update", updateNeeded);
						ApiUtils.log(null, "Update is: " + updateNeeded);
					}

					// All edits are applied in one batch before Main starts, so the next screen
					// reads the new user data.
					editor.apply();

					Intent main_intent = new Intent(context, Main.class);
					startActivity(main_intent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					Activation.this.finish();
				}
			}
		};
		activationRequest.execute();

		} catch (NullPointerException e) {
			AppLog.logException(e, e);
		}
	}

}
