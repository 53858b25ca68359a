package app.handlers;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;

import app.logging.AppLog;
import app.net.HttpPostClient;

import org.json.JSONObject;

/**
 * POSTs a master's JSON to the delete endpoint with the bearer token stored in "user_data".
 */
public class MasterDeleter {

    /**
     * @param activity Not used: the caller tells the user of a failure itself.
     * @return A String array containing the response code at index 0 and the response body at
     * index 1; the body is null when the request could not be made.
     */
    public String[] post(String url, JSONObject body, Context context, Activity activity) {
        try {
            return new HttpPostClient().post(url, body, ApiUtils.getToken(context));
        } catch (IOException e) {
            AppLog.logException(e, e);
            return new String[]{"", null};
        }
    }
}
