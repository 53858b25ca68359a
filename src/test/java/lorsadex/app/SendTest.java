/*
 * Opens the Send result screen for one success row and one failure row. The action and status
 * extras select the title and message strings by name, the mark is a cross exactly when the status
 * is false, and the home menu item finishes the screen.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SendTest extends AppTest {
    @Test
    public void eachActionAndResultShowsItsTextsAndMark() {
        // Each row holds the action extra, the status as text, the title string's name and the
        // message string's name.
        String[][] cases = {
                {"subscription", "true", "title_send_subscription_success", "message_send_subscription_success"},
                {"master_order", "false", "title_send_master_order_failed", "message_send_master_order_failed"}};
        for (String[] c : cases) {
            Intent intent = new Intent(context(), Send.class).putExtra("action", c[0]).putExtra("status", Boolean.parseBoolean(c[1]));
            Send send = Robolectric.buildActivity(Send.class, intent).setup().get();
            assertEquals(string(c[2]), ((TextView) send.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals(string(c[3]), ((TextView) send.findViewById(R.id.tvMessage)).getText().toString());
            int mark = shadowOf(((ImageView) send.findViewById(R.id.ivTickProcess)).getDrawable()).getCreatedFromResId();
            // The action and status make up the assertion message, so a failure names its row. The
            // mark must be the cross when the status is false and must not be the cross when it is
            // true.
            assertEquals(c[0] + " " + c[1], c[1].equals("false"), mark == R.drawable.cross);
            shadowOf(send).clickMenuItem(android.R.id.home);
            assertTrue(send.isFinishing());
        }
    }

    /**
     * Resolves a string resource by its name in the lorsadex.app package. getIdentifier returns 0
     * for an unknown name, and getString then throws, so the names in the rows must match the
     * resources exactly.
     */
    static String string(String name) {
        return context().getString(context().getResources().getIdentifier(name, "string", "lorsadex.app"));
    }
}
