/*
 * Calls ResponseChecker on hand-built replies, with an About screen showing any message bar. The
 * "status" field alone decides the result. A message appears only for a failure and only when one
 * is asked for, HTML in it is shown as plain text, and a reply with no status gets a generic text.
 * A null reply throws JSONException after the connection message is shown.
 */
package lorsadex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.handlers.ResponseChecker;

/** The reply check every request rests on: its result and the message bar it shows. */
public class ResponseCheckerTest extends AppTest {
    @Test
    public void statusDecidesAndMessagesShowOnlyWhenAsked() throws Exception {
        // The same About activity is passed for both screen arguments of each check.
        About screen = Robolectric.buildActivity(About.class).setup().get();

        assertTrue(ResponseChecker.checkResponse(new JSONObject("{\"status\":true,\"message\":\"Fine\"}"), screen, screen));
        assertFalse(ResponseChecker.checkResponse(new JSONObject("{\"status\":false}"), screen, screen));
        // The final false asks for no message, even though the status is false.
        assertFalse(ResponseChecker.checkResponseWithMessage(new JSONObject("{\"status\":false,\"message\":\"Quiet\"}"),
                screen, screen, false));
        // Runs the queued main-thread work, so any bar that had been posted would now be in the
        // view tree before its absence is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(texts(screen.getWindow().getDecorView()).contains("Fine"));
        assertFalse(texts(screen.getWindow().getDecorView()).contains("Quiet"));

        assertFalse(ResponseChecker.checkResponse(new JSONObject("{\"status\":false,\"message\":\"<b>Wrong</b> &amp; more\"}"),
                screen, screen));
        // The tags are removed and &amp; is decoded, so only the plain text appears.
        waitForText(screen, "Wrong & more");
        settle();

        // A missing status counts as a failure, and the reply's own message is replaced by the
        // generic one.
        assertFalse(ResponseChecker.checkResponse(new JSONObject("{\"message\":\"Odd\"}"), screen, screen));
        waitForText(screen, "Something went wrong. Please try again.");
        settle();

        // Even with a null reply, which throws, the connection message is still shown.
        assertThrows(JSONException.class, () -> ResponseChecker.checkResponse(null, screen, screen));
        waitForText(screen, "There is a problem with the connection. Please try again.");
    }
}
