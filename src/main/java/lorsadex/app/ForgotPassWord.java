package lorsadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.api.JsonPostTask;
import app.api.MessageDialog;
import handlers.ApiHelper;
import app.handlers.ResponseChecker;
import util.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassWord extends AppCompatActivity {

    public EditText usernameField;
    public String username;
    public Context context;
    public Activity activity;

    public void Login(View v) {
        Intent intentMain = new Intent(this, Login.class);
        startActivity(intentMain);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgot_password_new);
        z1.g_2 mTracker = ((AnalyticsApplication) this.getApplication()).getTracker();
        mTracker.d("&cd", getResources().getString(R.string.title_activity_forgot_pass_word));
        mTracker.c(new z1.e_2().a());


        usernameField = (EditText) findViewById(R.id.etUsername);
        Button sendButton = (Button) findViewById(R.id.ibSend);
        activity = this;
        context = this;
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                username = "" + usernameField.getText();
                if ((username.length() == 0)) {
                    m5.b_2.a_2 builder = m5.b_2.a();
                    builder.d(activity);
                    builder.f(getResources().getString(R.string.fill_all_fields));
                    builder.c = 0;
                    builder.c().k();
                } else {
                    try {
                        JSONObject jsonContent = new JSONObject();
                        jsonContent.put("username", username);
                        JsonPostTask loginRequest = new JsonPostTask(ApiHelper.getUrl("renewpassword", context), jsonContent, ApiHelper.getToken(context), new MessageDialog(context));
                        loginRequest.callback = new JsonPostTask.PostCallback() {
                            @Override
                            public void onResponse(JSONObject response) throws JSONException {
                                if (ResponseChecker.checkResponse(response, context, activity)) {
                                    m5.b_2.a_2 builder = m5.b_2.a();
                                    builder.d(activity);
                                    builder.e(getResources().getColor(R.color.colorPrimary_80));
                                    builder.f(getResources().getString(R.string.reset_password_info));
                                    builder.c = 0;
                                    builder.a().k();
                                }

                            }
                        };
                        loginRequest.execute();
                    } catch (JSONException e) {
                        AppLog.logError(e, e);
                    }


                }
            }
        });

    }
}
