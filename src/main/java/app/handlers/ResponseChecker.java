package app.handlers;

import android.app.Activity;
import android.content.Context;
import android.text.Html;

import com.google.android.material.snackbar.Snackbar;

import app.ui.MessageBar;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for checking network responses and showing appropriate error messages to the user.
 * Provides methods for displaying or suppressing error messages based on response status.
 */
public class ResponseChecker {
    /**
     * Checks the response and shows an error message if needed. Equivalent to using the 4-arg method with true.
     *
     * @param response The JSONObject response from the server.
     * @param context The context used for resource access.
     * @param activity The activity context for showing UI elements.
     * @return true if the response is successful, false otherwise.
     * @throws JSONException If the response is null or parsing fails.
     */
    public static boolean checkResponse(JSONObject response, Context context, Activity activity) throws JSONException {
        return checkResponseWithMessage(response, context, activity, true);
    }

    /**
     * Checks the response and shows an error message if needed, with control over whether to display the "message" field.
     *
     * @param response The JSONObject response from the server.
     * @param context The context used for resource access.
     * @param activity The activity context for showing UI elements.
     * @param checkMessage Whether to show the message field if present.
     * @return true if the response is successful, false otherwise.
     * @throws JSONException If the response is null or parsing fails.
     */
    public static boolean checkResponseWithMessage(JSONObject response, Context context,
                                                   Activity activity, boolean checkMessage) throws JSONException {
        // Response OK
        if (response != null) {
            // Message status
            if (response.has("status")) {
                if (response.getBoolean("status")) {
                    return true;
                } else if (response.has("message") && checkMessage) {
                    String message = Html.fromHtml(response.getString("message")).toString();

                    // Add non-blocking error message
                    MessageBar.Builder bar = MessageBar.builder();
                    bar.setActivity(activity);
                    bar.setMessage(message);
                    bar.duration = Snackbar.LENGTH_SHORT;
                    bar.red().show();
                }
            } else {
                String message = context.getResources().getString(R.string.something_went_wrong);

                // Add non-blocking error message
                MessageBar.Builder bar = MessageBar.builder();
                bar.setActivity(activity);
                bar.setMessage(message);
                bar.duration = Snackbar.LENGTH_SHORT;
                bar.red().show();
            }

            return false;
        } else {
            // No response
            String message = context.getResources().getString(R.string.connection_problem);

            // Add non-blocking error message
            MessageBar.Builder bar = MessageBar.builder();
            bar.setActivity(activity);
            bar.setMessage(message);
            bar.duration = Snackbar.LENGTH_SHORT;
            bar.red().show();

            throw new JSONException("JSON is NULL");
        }
    }
}
