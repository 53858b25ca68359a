/*
 * Signs a user in and routes them onward. Each creation wipes the "user_data" preferences, and a
 * button press posts the app version code, username and password to the "login" endpoint. A
 * response that ResponseChecker accepts has its nested "api" object copied into "user_data" and
 * opens Main. A rejected response with "activate" true has the same keys copied from its top level
 * and opens Activation with the typed password. Otherwise any "message" is shown in a red bar.
 * onDestroy detaches and cancels the request held in loginRequest.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import app.api.JsonPostTask;
import app.api.MessageDialog;
import app.api.ProductPrices;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.handlers.ApiUtils;
import app.handlers.ResponseChecker;
import app.logging.AppLog;
import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    public EditText usernameField;
    public EditText passwordField;

    public Button loginButton;
    public String username;
    public String password;

    public Context context;
    public Activity activity;
    /**
     * Kept as a field so onDestroy can reach a request still running when the activity goes away;
     * it is reassigned on each button press, so only the latest request is cancelled.
     */
    public JsonPostTask loginRequest;
    /**
     * Both this and Register finish the login screen after starting the next one, so Back from
     * there does not land here again.
     */
    public void ForgotPassWord(View v) {
        Intent intentMain = new Intent(Login.this, ForgotPassWord.class);
        Login.this.startActivity(intentMain);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    public void Register(View v) {
        Intent intentMain = new Intent(Login.this, RegisterWoo.class);
        Login.this.startActivity(intentMain);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);
        Tracker mTracker = ((AnalyticsApplication) this.getApplication()).getTracker();
        mTracker.set("&cd", getResources().getString(R.string.title_activity_login));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        //Reset user data
        SharedPreferences sharedPreferences = getSharedPreferences("user_data", MODE_PRIVATE);
        // Clearing here means every arrival at the login screen, including logout from Main,
        // starts with no stored user id, token or update flag.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        context = this;
        activity = this;
        usernameField = (EditText) findViewById(R.id.etUsername);
        passwordField = (EditText) findViewById(R.id.etPassword);

        loginButton = (Button) findViewById(R.id.ibLogin);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        RelativeLayout relativeLayout= (RelativeLayout) findViewById(R.id.relativeLayout);
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                username = "" + usernameField.getText();
                password = "" + passwordField.getText();
                // Either field empty stops before any request is built; as with the username,
                // whitespace-only text does not count as empty.
                if (username.length() == 0 || password.length() == 0) {
                    MessageBar.Builder builder = MessageBar.builder();
                    builder.setActivity(activity);
                    builder.setMessage(getResources().getString(R.string.fill_all_fields));
                    builder.duration = Snackbar.LENGTH_LONG;
                    builder.red().show();
                } else {
                    JSONObject jsonContent = new JSONObject();

                    // The version code is put in its own try, so a failed package lookup only
                    // leaves "version" out of the body and the login still proceeds.
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        jsonContent.put("version", pInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException | JSONException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    try {
                        jsonContent.put("username", username);
                        jsonContent.put("password", password);
                    } catch (JSONException e) {
                        AppLog.logException(e, e);
                    }
                    // The request carries the token ApiUtils reads for this context, even though
                    // "user_data" was just cleared in onCreate.
                    loginRequest = new JsonPostTask(ApiUtils.getUrl("login", context), jsonContent, ApiUtils.getToken(context), new MessageDialog(context));
                    loginRequest.callback = new JsonPostTask.PostCallback() {
                        public void onResponse(JSONObject response) throws JSONException {
                            if (ResponseChecker.checkResponseWithMessage(response, context, activity, false)) {
                                // On success every user field is read from the nested "api" object
                                // rather than the top level of the response.
                                JSONObject responseMessage = response.getJSONObject("api");
                                SharedPreferences sharedPreferences = context.getSharedPreferences("user_data", MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                // Each key is written only when present and non-empty. Where two
                                // keys map to one preference, the later one wins: user_nicename
                                // "ann" with username "ann_b" stores "ann_b", while username ""
                                // keeps "ann".
                                if (responseMessage.has("user_id")) {
                                    String userId = responseMessage.getString("user_id");
                                    if (userId.length() > 0) {
                                        editor.putString("user_id", userId);
                                    }
                                }
                                if (responseMessage.has("user_nicename")) {
                                    String userName = responseMessage.getString("user_nicename");
                                    if (userName.length() > 0) {
                                        editor.putString("username", userName);
                                    }
                                }
                                if (responseMessage.has("username")) {
                                    String userName = responseMessage.getString("username");
                                    if (userName.length() > 0) {
                                        editor.putString("username", userName);
                                    }
                                }
                                // Same precedence for the address: a non-empty "email" replaces a
                                // "user_email" read just before.
                                if (responseMessage.has("user_email")) {
                                    String email = responseMessage.getString("user_email");
                                    if (email.length() > 0) {
                                        editor.putString("email", email);
                                    }
                                }
                                if (responseMessage.has("email")) {
                                    String email = responseMessage.getString("email");
                                    if (email.length() > 0) {
                                        editor.putString("email", email);
                                    }
                                }
                                // The token is stored under the preference key "bearer", not
                                // "token".
                                if (responseMessage.has("token")) {
                                    String token = responseMessage.getString("token");
                                    if (token.length() > 0) {
                                        editor.putString("bearer", token);
                                    }
                                }
                                if (responseMessage.has("prices")) {
                                    // ProductPrices receives the whole "api" object together with
                                    // the context.
                                    new ProductPrices(responseMessage,context);
                                }
                                // The flag is stored even when false, and Main reads it on start
                                // to choose between the update dialog and the rating prompt; a
                                // value getBoolean cannot read throws out of onResponse before
                                // apply, so nothing from this response is saved.
                                if (responseMessage.has("update")) {
                                    boolean update = responseMessage.getBoolean("update");
                                    editor.putBoolean("update", update);
                                    ApiUtils.log(null,"Update is: "+update);
                                }
                                // apply saves all collected keys in memory at once before Main
                                // starts, so Main's onCreate already sees the new "update" value.
                                editor.apply();
                                Intent intentLogin = new Intent(Login.this.context, Main.class);
                                Login.this.startActivity(intentLogin);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();

                            } else {
                                // A rejected response with a true "activate" flag takes this path;
                                // here the keys are read from the top level of the response, with
                                // the same non-empty and precedence rules as above.
                                if (response.has("activate") && response.getBoolean("activate")) {
                                    SharedPreferences sharedPreferences = context.getSharedPreferences("user_data", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    if (response.has("user_id")) {
                                        String userId = response.getString("user_id");
                                        if (userId.length() > 0) {
                                            editor.putString("user_id", userId);
                                        }
                                    }
                                    if (response.has("user_nicename")) {
                                        String userName = response.getString("user_nicename");
                                        if (userName.length() > 0) {
                                            editor.putString("username", userName);
                                        }
                                    }
                                    if (response.has("username")) {
                                        String userName = response.getString("username");
                                        if (userName.length() > 0) {
                                            editor.putString("username", userName);
                                        }
                                    }
                                    if (response.has("user_email")) {
                                        String email = response.getString("user_email");
                                        if (email.length() > 0) {
                                            editor.putString("email", email);
                                        }
                                    }
                                    if (response.has("email")) {
                                        String email = response.getString("email");
                                        if (email.length() > 0) {
                                            editor.putString("email", email);
                                        }
                                    }
                                    if (response.has("token")) {
                                        String token = response.getString("token");
                                        if (token.length() > 0) {
                                            editor.putString("bearer", token);
                                        }
                                    }
                                    if (response.has("prices")) {
                                        new ProductPrices(response,context);
                                    }
                                    if (response.has("update")) {
                                        boolean update = response.getBoolean("update");
                                        editor.putBoolean("update", update);
                                        ApiUtils.log(null,"Update is: "+update);
                                    }
                                    editor.apply();
                                    Intent intentActivation = new Intent(Login.this.context, Activation.class);
                                    // The typed password travels to Activation as the "password"
                                    // extra.
                                    intentActivation.putExtra("password", password);
                                    Login.this.startActivity(intentActivation);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    finish();
                                } else if (response.has("message")) {
                                    MessageBar.Builder builder = MessageBar.builder();
                                    builder.setActivity(activity);
                                    // The server message is parsed as HTML, so markup in it is
                                    // rendered rather than shown as tags.
                                    builder.setMessage(Html.fromHtml(response.getString("message")));
                                    builder.duration = Snackbar.LENGTH_LONG;
                                    builder.red().show();
                                }
                            }
                        }
                    };
                    loginRequest.execute();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // The callback is cleared before cancel(true), so the task no longer references this
        // activity's callback once the activity is destroyed.
        if (loginRequest != null) {
            loginRequest.callback = null;
            loginRequest.cancel(true);
        }
        super.onDestroy();
    }

}
