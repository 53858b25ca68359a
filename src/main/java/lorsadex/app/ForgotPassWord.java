/*
 * Collects a username and posts it as a JSON body to the "renewpassword" endpoint that ApiUtils
 * builds. JsonPostTask sends it with the stored token and a MessageDialog. An empty field shows a
 * red bar instead of sending anything. A response that ResponseChecker accepts shows the
 * reset-info bar in the primary colour, and the Login method goes back to the sign-in screen.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;

import app.api.JsonPostTask;
import app.api.MessageDialog;
import app.handlers.ApiUtils;
import app.handlers.ResponseChecker;
import app.logging.AppLog;
import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassWord extends AppCompatActivity {

    public EditText usernameField;
    public String username;
    public Context context;
    public Activity activity;

    /**
     * Starts Login with a fade but does not call finish, so this screen stays on the back stack,
     * unlike the navigation methods in Login, which finish themselves.
     */
    public void Login(View v) {
        Intent intentMain = new Intent(this, Login.class);
        startActivity(intentMain);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password_new);
        Tracker mTracker = ((AnalyticsApplication) this.getApplication()).getTracker();
        mTracker.set("&cd", getResources().getString(R.string.title_activity_forgot_pass_word));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        usernameField = (EditText) findViewById(R.id.etUsername);
        Button sendButton = (Button) findViewById(R.id.ibSend);
        // activity and context hold this instance so the anonymous listener and callback below can
        // hand it to MessageBar, ApiUtils and ResponseChecker.
        activity = this;
        context = this;
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // String concatenation turns the Editable into a String; the text is not trimmed,
                // so a username made only of spaces passes the empty check and is sent.
                username = "" + usernameField.getText();
                if ((username.length() == 0)) {
                    MessageBar.Builder builder = MessageBar.builder();
                    builder.setActivity(activity);
                    builder.setMessage(getResources().getString(R.string.fill_all_fields));
                    builder.duration = Snackbar.LENGTH_LONG;
                    builder.red().show();
                } else {
                    try {
                        JSONObject jsonContent = new JSONObject();
                        jsonContent.put("username", username);
                        JsonPostTask resetRequest = new JsonPostTask(ApiUtils.getUrl("renewpassword", context), jsonContent, ApiUtils.getToken(context), new MessageDialog(context));
                        resetRequest.callback = new JsonPostTask.PostCallback() {
                            @Override
                            public void onResponse(JSONObject response) throws JSONException {
                                // The info bar appears only when ResponseChecker accepts the
                                // response; a rejected response gets no further handling in this
                                // callback.
                                if (ResponseChecker.checkResponse(response, context, activity)) {
                                    MessageBar.Builder builder = MessageBar.builder();
                                    builder.setActivity(activity);
                                    builder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                    builder.setMessage(getResources().getString(R.string.reset_password_info));
                                    builder.duration = Snackbar.LENGTH_LONG;
                                    builder.build().show();
                                }

                            }
                        };
                        resetRequest.execute();
                    } catch (JSONException e) {
                        // execute sits in the same try as the body building, so a JSON failure is
                        // logged and no request is sent.
                        AppLog.logException(e, e);
                    }


                }
            }
        });

    }
}
