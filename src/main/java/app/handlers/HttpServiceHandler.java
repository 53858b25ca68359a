package app.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Handles HTTP requests and error responses for the app. Provides a utility for making HTTP GET requests and parsing responses.
 * Used to perform network operations and handle authentication with a bearer token. Notifies the user of errors if needed.
 */
public class HttpServiceHandler {
    /** Logs a debug message with a custom tag for HttpServiceHandler. */
    public final void log(String message) {
        Log.d("MyApp", "ServiceHandler######" + message);
    }

    /** The bearer token for API authentication. */
    public String bearer = null;
    /**
     * Performs an HTTP GET request to the given URL, adds authentication if available, and parses the response.
     *
     * @param url The endpoint of the HTTP.
     * @param context The context used for resource access and SharedPreferences.
     * @param activity The activity context for running UI thread operations (for the error message).
     * @return A String array containing the response code at index 0 and the response body at index 1.
     */
    public String[] request(String url, Context context, Activity activity) {
        // Response code [0] and body [1] array
        String[] response = {"", ""};

        SharedPreferences userData = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);

        try {
            // Init HTTP connection
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(30000);
            conn.setUseCaches(false);
            conn.setDoInput(true);

            // If we have a bearer to include, then include it
            if (userData.contains("bearer")) {
                bearer = userData.getString("bearer", "");
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
                log("Bearer sent");
            } else {
                log("No bearer Sent");
            }

            // Call
            conn.setRequestMethod("GET");
            conn.connect();

            // Response code
            response[0] = conn.getResponseCode() + "";
            log("Response Code:" + response[0]);

            // Get error mesage (self-handled) or data (authorized)
            if (response[0].equals("201") || response[0].equals("200")) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("UTF-8")));
                String line;
                while ((line = br.readLine()) != null) response[1] += line;
            } else {
                BufferedReader error = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String line;
                while ((line = error.readLine()) != null) response[1] += line;
            }

            // Response body size
            log("Response Body length:" + response[1].length());
        } catch (Exception e) {
            // Report and log error
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);

            // Pops up message on UI thread
            new Thread(new ErrorToastRunnable(this, activity, context)).start();
        }

        return response;
    }
}
