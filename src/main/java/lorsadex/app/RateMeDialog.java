package lorsadex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings of the prompt that asks the user to rate the app, kept in the "rate_me" preferences.
 * Main counts the launches and days under the PREF_* keys there and shows a RateMeFragment when
 * they are reached; the fragment sets PREF_DONT_SHOW_AGAIN.
 */
public class RateMeDialog {
    public AppCompatActivity activity;
    public SharedPreferences preferences;

    public int minLaunches;
    public int minDays;
    public int remindLaunches;
    public int remindDays;
    public boolean forceShow;
    public RateMeListener listener;

    /** When null, Main uses a default text naming the app. */
    public String title;
    public String message;
    public String positiveText;
    public String neutralText;
    public String negativeText;

    public RateMeDialog(AppCompatActivity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("rate_me", Context.MODE_PRIVATE);
    }

    /** The application's label as the launcher shows it. */
    public String getApplicationName() {
        ApplicationInfo info = activity.getApplicationInfo();
        return activity.getPackageManager().getApplicationLabel(info).toString();
    }

    /** Implemented by the activity that shows the prompt. */
    public interface RateMeListener {
    }
}
