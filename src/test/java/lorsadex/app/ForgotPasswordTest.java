/*
 * Tests the password reset screen with a known email, an empty field and an unknown name. send
 * fills the field and taps the button on a fresh screen. The stored password on the backend shows
 * whether a reset went through.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordTest extends AppTest {
    ForgotPassWord send(String username) {
        ForgotPassWord screen = Robolectric.buildActivity(ForgotPassWord.class).setup().get();
        ((EditText) screen.findViewById(R.id.etUsername)).setText(username);
        screen.findViewById(R.id.ibSend).performClick();
        return screen;
    }

    @Test
    public void resetSetsANewPasswordAndSaysSo() throws Exception {
        account("ann");
        ForgotPassWord screen = send("ann@example.com");
        waitForText(screen, context().getString(R.string.reset_password_info));
        assertNotEquals(PASSWORD, user("ann").password);
    }

    @Test
    public void emptyOrUnknownNameShowsMessage() throws Exception {
        account("ann");
        waitForText(send(""), context().getString(R.string.fill_all_fields));
        // Lets the first message bar time out so that the second one can show.
        settle();
        waitForText(send("nobody"), "There is no account with that username or email.");
        assertEquals(PASSWORD, user("ann").password);
    }
}
