/*
 * Builds an AlertDialog from the public fields the caller sets before showing the fragment. The
 * positive and negative handlers both go through dontShowAgain, which writes to the preferences of
 * the RateMeDialog in rateMeDialog, so that field must be set before either button is pressed. The
 * positive handler then starts a view intent with the market scheme for this package. If no
 * activity handles it, the exception is recorded with Crashlytics and the store's web page for the
 * same package is opened instead.
 */
package lorsadex.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The rate prompt that Main shows. The positive button opens the app's store page and the
 * negative one stops the prompt for good; both set PREF_DONT_SHOW_AGAIN. The neutral one only
 * closes it.
 */
public class RateMeFragment extends DialogFragment {
    public int icon;
    public String title;
    public String message;
    public String positiveText;
    public String neutralText;
    public String negativeText;
    /**
     * Owner of the shared preferences that dontShowAgain writes to. A null here makes the positive
     * and negative buttons throw when pressed.
     */
    public RateMeDialog rateMeDialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flag is written before any store intent is started, so the prompt stays off
                // even if opening the store fails.
                dontShowAgain();
                final String appPackageName = requireActivity().getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(anfe);
                    // The same package id goes into the web address, which a browser can open when
                    // no store app handles the market scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        // A null listener makes the button only dismiss the dialog, leaving PREF_DONT_SHOW_AGAIN
        // as it was.
        builder.setNeutralButton(neutralText, null);
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dontShowAgain();
            }
        });
        return builder.create();
    }

    private void dontShowAgain() {
        // apply updates the in-memory preferences at once and writes to disk later, so a read
        // later in the same process sees true.
        rateMeDialog.preferences.edit().putBoolean("PREF_DONT_SHOW_AGAIN", true).apply();
    }
}
