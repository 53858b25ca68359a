package app.handlers;

import android.app.Activity;
import android.content.Context;

import com.google.android.material.snackbar.Snackbar;

import app.ui.MessageBar;
import lorsadex.app.R;

/**
 * Runnable used to show an error message on the UI thread when a request fails.
 * Executes a Runnable on the "UI Thread" of the passed activity to display an error message to the user.
 */
public class ErrorToastRunnable implements Runnable {
    /** The activity to show the error message on. */
    public final Activity activity;
    /** The context for resource access. */
    public final Context context;

    /**
     * Constructs a new ErrorToastRunnable.
     *
     * @param handler The HttpServiceHandler instance (unused).
     * @param activity The activity to show the error message on.
     * @param context The context for resource access.
     */
    public ErrorToastRunnable(HttpServiceHandler handler, Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    /**
     * Runs the Runnable on the UI thread, showing a user-facing error message.
     */
    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pops up message on UI thread
                MessageBar.Builder bar = MessageBar.builder();
                bar.setActivity(activity);
                bar.setMessage(context.getResources().getString(R.string.something_went_wrong));
                bar.duration = Snackbar.LENGTH_SHORT;
                bar.red().show();
            }
        });
    }
}
