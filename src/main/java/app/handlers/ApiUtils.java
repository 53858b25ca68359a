package app.handlers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import lorsadex.app.R;

/**
 * Helpers shared by the API calls: debug logging, the endpoint URLs, the stored bearer token and
 * the display name of a picked file.
 */
public final class ApiUtils {

    /** Logs a debug message under the given tag. */
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * Builds the URL of an API endpoint, e.g. "get" gives app_url + "/wp-json/master/get/".
     */
    public static String getUrl(String endpoint, Context context) {
        return context.getString(R.string.app_url) + "/wp-json/master/" + endpoint + "/";
    }

    /** The bearer token stored in the "user_data" preferences at login, or null when absent. */
    public static String getToken(Context context) {
        return context.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("bearer", null);
    }

    /**
     * The display name of a picked file as the content resolver gives it. Falls back to the last
     * segment of the uri when the resolver has no name for it (e.g. a file:// uri).
     */
    public static String getFileName(Uri uri, Context context) {
        String fileName = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    fileName = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (fileName == null) {
            fileName = uri.getLastPathSegment();
        }
        return fileName;
    }
}
