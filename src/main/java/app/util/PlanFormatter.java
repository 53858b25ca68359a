package app.util;

/**
 * Turns a plan type or status as the server sends it into text for display, e.g. "pro" gives
 * "Pro" and "pending-cancel" gives "Pending cancel".
 */
public class PlanFormatter {

    public static String format(String value) {
        String words = value.replace('-', ' ');
        return Character.toUpperCase(words.charAt(0)) + words.substring(1);
    }
}
