/*
 * Registers a new account. It clears any stored user data, checks that the form's four fields are
 * filled, packs them into JSON and posts them to the register endpoint through JsonPostTask. If
 * ResponseChecker accepts the response, or rejects it but the response has activate true, the
 * returned id, username, email, token and update flag are copied into the user_data preferences.
 * Activation then opens with the typed password, and in the second case also gets the server
 * message. Otherwise any server message is shown in a snackbar and the user stays on the form.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import app.api.JsonPostTask;
import app.api.MessageDialog;
import app.api.ProductPrices;
import app.handlers.ApiUtils;
import app.handlers.ResponseChecker;
import app.ui.MessageBar;
import app.logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterWoo extends AppCompatActivity {
    EditText nameField, usernameField, emailField, passwordField;
    Button registerButton;
    Dialog progressDialog;

    Context context;
    Activity activity;
    /**
     * Copied from the fields on each tap; the callback reads email and password from here after
     * the post returns.
     */
    String firstName, username, email, password;
    JsonPostTask postTask;

    /**
     * Swaps this screen for Login with a fade; finish removes this screen from the back stack.
     */
    public void Login(View v) {
        // Open the login screen
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_new);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.set("&cd", getResources().getString(R.string.title_activity_register));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Empty user data
        SharedPreferences.Editor editor = this.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
        // Clearing user_data on open means a successful registration writes into an empty store,
        // and a failed one leaves it empty.
        editor.clear();
        editor.apply();


        progressDialog = new Dialog(this, R.style.MyDialogTheme);
        progressDialog.setContentView(R.layout.processing_dialog);
        progressDialog.setCancelable(false);
        TextView messageView = (TextView) progressDialog.findViewById(R.id.tvMessage);
        messageView.setText(getResources().getString(R.string.please_wait));

        nameField = (EditText) findViewById(R.id.etName);
        usernameField = (EditText) findViewById(R.id.etUsername);
        emailField = (EditText) findViewById(R.id.etEmail);
        passwordField = (EditText) findViewById(R.id.etPassword);
        registerButton = (Button) findViewById(R.id.ibRegister);
        // Apply the default font and hide the password
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        // Captured so the anonymous listener and callback can reach a Context and Activity instead
        // of their own this.
        context = this;
        activity = this;

        registerButton.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        // Appending "" turns each Editable into its String text.
                        firstName = nameField.getText() + "";
                        username = usernameField.getText() + "";
                        email = emailField.getText() + "";
                        password = passwordField.getText() + "";

                        // Check all fields are filled in
                        if (username.length() == 0 || password.length() == 0 || email.length() == 0 || firstName.length() == 0) {
                            MessageBar.Builder errorMessage = MessageBar.builder();
                            errorMessage.setActivity(activity);
                            errorMessage.setMessage(getResources().getString(R.string.fill_all_fields));
                            errorMessage.duration = Snackbar.LENGTH_LONG;
                            errorMessage.build().show();
                        } else {
                            // All fields are entered so we can register
                            JSONObject jsonLogin = new JSONObject();
                            try {
                                jsonLogin.put("first_name", firstName);
                                jsonLogin.put("user_login", username);
                                jsonLogin.put("user_email", email);
                                jsonLogin.put("user_pass", password);
                                jsonLogin.put("terms", "on");
                            } catch (JSONException e) {
                                AppLog.logException(e, e);
                            }

                            // The task posts jsonLogin to the URL ApiUtils builds for "register",
                            // with the stored token and a MessageDialog; the callback is assigned
                            // before execute starts the request.
                            postTask = new JsonPostTask(ApiUtils.getUrl("register", context), jsonLogin, ApiUtils.getToken(context), new MessageDialog(context));
                            postTask.callback = new JsonPostTask.PostCallback() {
                                @Override
                                public void onResponse(JSONObject response) throws JSONException {
                                    // If ResponseChecker accepts the response, the account data is
                                    // stored; if it rejects it, the else branch still treats
                                    // activate true as a created account.
                                    if (ResponseChecker.checkResponseWithMessage(response, context, activity, false)) {
                                        // We have a user
                                        response.put("user_email", email);

                                        // All puts go into one editor and are written together by
                                        // apply; empty strings are skipped and leave their key
                                        // unset.
                                        SharedPreferences.Editor user_data = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
                                        String parseString;

                                        // Each key is optional; has guards getString, which throws
                                        // on a missing key.
                                        if (response.has("user_id")) {
                                            parseString = response.getString("user_id");

                                            if (parseString.length() > 0) {
                                                user_data.putString("user_id", parseString);
                                            }
                                        }

                                        // user_nicename and username both feed the username key;
                                        // the later username check wins when both are non-empty.
                                        if (response.has("user_nicename")) {
                                            parseString = response.getString("user_nicename");

                                            if (parseString.length() > 0) {
                                                user_data.putString("username", parseString);
                                            }
                                        }
                                        if (response.has("username")) {
                                            parseString = response.getString("username");

                                            if (parseString.length() > 0) {
                                                user_data.putString("username", parseString);
                                            }
                                        }
                                        if (response.has("user_email")) {
                                            parseString = response.getString("user_email");

                                            if (parseString.length() > 0) {
                                                user_data.putString("email", parseString);
                                            }
                                        }
                                        if (response.has("email")) {
                                            parseString = response.getString("email");

                                            if (parseString.length() > 0) {
                                                user_data.putString("email", parseString);
                                            }
                                        }
                                        // The token is stored under the key bearer.
                                        if (response.has("token")) {
                                            parseString = response.getString("token");

                                            if (parseString.length() > 0) {
                                                user_data.putString("bearer", parseString);
                                            }
                                        }
                                        // The ProductPrices instance is not kept; its constructor
                                        // receives the whole response and the context.
                                        if (response.has("prices")) {
                                            new ProductPrices(response, context);
                                        }
                                        if (response.has("update")) {
                                            // getBoolean throws JSONException if update is neither
                                            // a boolean nor a "true"/"false" string; that
                                            // exception leaves the callback before apply runs and
                                            // before Activation opens.
                                            Boolean update = response.getBoolean("update");

                                            user_data.putBoolean("update", update);
                                            ApiUtils.log(null, "Update is: " + update);
                                        }

                                        // apply writes to disk asynchronously, but later reads
                                        // through the same SharedPreferences see the new values at
                                        // once.
                                        user_data.apply();

                                        Intent activationActivity = new Intent(context, Activation.class);
                                        // The typed password travels to Activation as an extra;
                                        // finish keeps Back from returning to the form.
                                        activationActivity.putExtra("password", password);
                                        startActivity(activationActivity);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        finish();
                                    } else {
                                        // Without activate, or with activate false, only a server
                                        // message is shown; if the response has no message,
                                        // nothing changes on screen.
                                        if (response.has("activate")) {
                                            if (response.getBoolean("activate")) {


                                                // We have a user
                                                response.put("user_email", email);

                                                SharedPreferences.Editor user_data = context.getSharedPreferences("user_data", Context.MODE_PRIVATE).edit();
                                                String parseString;

                                                if (response.has("user_id")) {
                                                    parseString = response.getString("user_id");

                                                    if (parseString.length() > 0) {
                                                        user_data.putString("user_id", parseString);
                                                    }
                                                }

                                                if (response.has("user_nicename")) {
                                                    parseString = response.getString("user_nicename");

                                                    if (parseString.length() > 0) {
                                                        user_data.putString("username", parseString);
                                                    }
                                                }
                                                if (response.has("username")) {
                                                    parseString = response.getString("username");

                                                    if (parseString.length() > 0) {
                                                        user_data.putString("username", parseString);
                                                    }
                                                }
                                                if (response.has("user_email")) {
                                                    parseString = response.getString("user_email");

                                                    if (parseString.length() > 0) {
                                                        user_data.putString("email", parseString);
                                                    }
                                                }
                                                if (response.has("email")) {
                                                    parseString = response.getString("email");

                                                    if (parseString.length() > 0) {
                                                        user_data.putString("email", parseString);
                                                    }
                                                }
                                                if (response.has("token")) {
                                                    parseString = response.getString("token");

                                                    if (parseString.length() > 0) {
                                                        user_data.putString("bearer", parseString);
                                                    }
                                                }
                                                if (response.has("prices")) {
                                                    new ProductPrices(response, context);
                                                }
                                                if (response.has("update")) {
                                                    Boolean update = response.getBoolean("update");

                                                    user_data.putBoolean("update", update);
                                                    ApiUtils.log(null, "Update is: " + update);
                                                }

                                                user_data.apply();


                                                Intent activationActivity = new Intent(context, Activation.class);
                                                activationActivity.putExtra("password", password);
                                                // The server's message goes to Activation as the
                                                // errorMessage extra.
                                                if (response.has("message")) {
                                                    activationActivity.putExtra("errorMessage", response.getString("message"));
                                                }

                                                startActivity(activationActivity);
                                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                                finish();
                                            } else if (response.has("message")) {
                                                MessageBar.Builder errorMessage = MessageBar.builder();
                                                errorMessage.setActivity(activity);
                                                // Html.fromHtml renders markup in the server
                                                // message, so tags become styling rather than
                                                // literal text.
                                                errorMessage.setMessage(Html.fromHtml(response.getString("message")));
                                                errorMessage.duration = Snackbar.LENGTH_LONG;
                                                errorMessage.build().show();
                                            }
                                        } else if (response.has("message")) {
                                            MessageBar.Builder errorMessage = MessageBar.builder();
                                            errorMessage.setActivity(activity);
                                            // Same snackbar as above, for responses with no
                                            // activate key.
                                            errorMessage.setMessage(Html.fromHtml(response.getString("message")));
                                            errorMessage.duration = Snackbar.LENGTH_LONG;
                                            errorMessage.build().show();
                                        }

                                    }
                                }
                            };
                            postTask.execute();
                        }
                    }
                }
        );
    }
}
