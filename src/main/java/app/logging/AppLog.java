package app.logging;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * The app's exception logger: prints the stack trace and records the exception to the crash
 * reporter.
 */
public class AppLog {

    /** Every caller passes the caught exception twice; the first one is printed and recorded. */
    public static void logException(Throwable e, Throwable cause) {
        e.printStackTrace();
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
