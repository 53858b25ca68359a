/*
 * Collects a subject, message and name and posts them as a support request. The request also
 * carries the stored user id, username and email, plus device and app build details. onCreate
 * reads the stored user details once from the user_data preferences, so edits made to them while
 * the screen is open are not picked up. The FAQ text and the Faq method both open the FAQ screen
 * and finish this one. A snackbar confirms success only after ResponseChecker accepts the reply.
 */
package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Map;

import app.api.JsonPostTask;
import app.api.MessageDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.handlers.ApiUtils;
import app.handlers.ResponseChecker;

import app.logging.AppLog;

import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Creates a new support ticket.
 */
public class Support extends AppCompatActivity {
    public Context context;
    public Activity activity;
    public EditText subjectInput;
    public EditText messageInput;
    public EditText nameInput;
    public String subject;
    public String message;
    public String name;
    public Button sendButton;
    public String userId;
    public String username;
    public String email;

    //Send to frequently asked questions page
    public void Faq(View view) {
        startActivity(new Intent(this, Faq.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //Add back button to Toolbar
        try {
            // A null action bar is only logged. The analytics lines below sit outside this try, so
            // the screen-view hit is sent either way.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException ex) { AppLog.logException(ex, ex); }
        //Access analytics tracker
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker tracker = application.getTracker();
        tracker.set("&cd", getResources().getString(R.string.title_activity_support));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Any missing key yields an empty string, and that value is put into the request as it is.
        SharedPreferences userData = getSharedPreferences("user_data", Context.MODE_PRIVATE);
        userId = userData.getString("user_id", "");
        username = userData.getString("username", "");
        email = userData.getString("email", "");

        context = this;
        activity = this;
        subjectInput = (EditText) findViewById(R.id.etSubject);
        messageInput = (EditText) findViewById(R.id.etMessage);
        sendButton = (Button) findViewById(R.id.ibSend);
        nameInput = (EditText) findViewById(R.id.etName);
        TextView faq = (TextView) findViewById(R.id.tvFaq);

        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Send to frequently asked questions page
                Intent intent = new Intent(context, Faq.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Concatenating with an empty string turns each Editable into a String. Only zero
                // length is rejected, so a field of spaces passes; an empty field shows a red
                // snackbar and nothing is sent.
                subject = "" + subjectInput.getText();
                message = "" + messageInput.getText();
                name = "" + nameInput.getText();
                if (subject.length() == 0 || message.length() == 0 || name.length() == 0) {
                    MessageBar.Builder builder = MessageBar.builder();
                    builder.setActivity(activity);
                    builder.setMessage(getResources().getString(R.string.fill_all_fields));
                    builder.duration = Snackbar.LENGTH_LONG;
                    builder.red().show();
                } else {
                    // Looking up this app's own package is what can throw NameNotFoundException.
                    // Either catch below is reached before execute, so a failure there sends no
                    // request.
                    try {
                        //Get app version
                        int versionCode = getPackageManager()
                                .getPackageInfo(getPackageName(), 0).versionCode;
                        int sdk = Build.VERSION.SDK_INT;
                        String device = Build.MODEL;
                        String version = Build.VERSION.RELEASE;
                        //Make API call
                        String url = ApiUtils.getUrl("support", context);
                        // The payload combines the typed fields, the stored user details, the SDK
                        // level, device model, OS release and the app's version code.
                        JSONObject data = new JSONObject();
                        data.put("subject", subject);
                        data.put("message", message);
                        data.put("user_id", userId);
                        data.put("email", email);
                        data.put("username", username);
                        data.put("name", name);
                        data.put("sdk", sdk);
                        data.put("device", device);
                        data.put("version", version);
                        data.put("versionCode", versionCode);
                        String token = ApiUtils.getToken(context);
                        MessageDialog messageDialog = new MessageDialog(context);
                        JsonPostTask jsonPostTask = new JsonPostTask(url, data, token, messageDialog);
                        jsonPostTask.callback = new JsonPostTask.PostCallback() {
                            @Override
                            public void onResponse(JSONObject result) throws JSONException {
                                // The inputs keep their text after success, so tapping send again
                                // posts the same request a second time.
                                if (ResponseChecker.checkResponse(result, context, activity)) {
                                    //Show confirmation message
                                    MessageBar.Builder builder = MessageBar.builder();
                                    builder.setActivity(activity);
                                    builder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                    builder.setMessage(getResources().getString(R.string.support_message_sent));
                                    builder.duration = Snackbar.LENGTH_LONG;
                                    builder.build().show();
                                }
                            }
                        };
                        jsonPostTask.execute();
                    } catch (JSONException ex) { AppLog.logException(ex, ex); }  catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
