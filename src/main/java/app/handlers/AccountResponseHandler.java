package app.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import app.api.JsonRequestTask;
import app.api.ProductPrices;
import lorsadex.app.MyAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response from the account request made by the MyAccount activity.
 * Checks the response for success, updates user preferences, and triggers subscription update logic.
 */
public class AccountResponseHandler implements JsonRequestTask.GetCallback {
    /** Reference to the MyAccount activity. */
    public final MyAccount account;

    /**
     * Constructs a new AccountResponseHandler for the given MyAccount activity.
     * @param account The MyAccount activity instance.
     */
    public AccountResponseHandler(MyAccount account) {
        this.account = account;
    }

    /**
     * Processes the JSON response from the account request. If successful, updates user preferences and triggers subscription update logic.
     * @param object The JSONObject response from the server.
     * @throws JSONException If there is an error parsing the response.
     */
    @Override
    public void onResponse(JSONObject object) throws JSONException {
        if (ResponseChecker.checkResponse(object, account.context, account.activity)) {
            // Get user data
            SharedPreferences userData = account.context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = userData.edit();

            if (object.has("user_id")) {
                String userId = object.getString("user_id");
                if (userId.length() > 0) {
                    edit.putString("user_id", userId);
                }
            }
            if (object.has("user_nicename")) {
                String username = object.getString("user_nicename");
                if (username.length() > 0) {
                    edit.putString("username", username);
                }
            }
            if (object.has("username")) {
                String username = object.getString("username");
                if (username.length() > 0) {
                    edit.putString("username", username);
                }
            }
            if (object.has("user_email")) {
                String email = object.getString("user_email");
                if (email.length() > 0) {
                    edit.putString("email", email);
                }
            }
            if (object.has("email")) {
                String email = object.getString("email");
                if (email.length() > 0) {
                    edit.putString("email", email);
                }
            }
            if (object.has("token")) {
                String token = object.getString("token");
                if (token.length() > 0) {
                    edit.putString("bearer", token);
                }
            }
            if (object.has("prices")) {
                new ProductPrices(object, account.context);
            }
            if (object.has("update")) {
                boolean update = object.getBoolean("update");
                edit.putBoolean("update", update);
                ApiUtils.log(null, "Update is: " + update);
            }
            edit.apply();

            account.updateSubscription(object, true);
        }
    }
}
