/*
 * Tests Login against the backend replacement with a good password, an empty field, a wrong
 * password and an account that is not yet activated. open builds a fresh Login screen. logIn fills
 * both fields and taps the button without waiting, so each test waits for text or a started
 * activity itself. Results are read from the started intent and from the user_data preferences.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends AppTest {
    Login open() {
        return Robolectric.buildActivity(Login.class).setup().get();
    }

    void logIn(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.ibLogin).performClick();
    }

    @Test
    public void goodPasswordOpensMainAndKeepsTheToken() throws Exception {
        account("ann");
        Login login = open();
        logIn(login, "ann", PASSWORD);
        Intent next = waitForStarted(login);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // Any non-empty bearer passes; its value is not compared with the server's token.
        assertTrue(context().getSharedPreferences("user_data", 0).getString("bearer", "").length() > 0);
    }

    @Test
    public void emptyFieldShowsMessageAndSendsNothing() throws Exception {
        account("ann");
        Login login = open();
        logIn(login, "ann", "");
        waitForText(login, context().getString(R.string.fill_all_fields));
        // loginRequest staying null shows that the check ran before any request was made.
        assertNull(login.loginRequest);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        account("ann");
        Login login = open();
        logIn(login, "ann", "wrong");
        waitForText(login, "Wrong username or password.");
        assertNull(shadowOf(login).getNextStartedActivity());
        // After a refused login, the screen is not finished and no token is stored.
        assertFalse(login.isFinishing());
        assertEquals("", context().getSharedPreferences("user_data", 0).getString("bearer", ""));
    }

    @Test
    public void inactiveAccountOpensActivationWithItsDetails() throws Exception {
        registered("bob");
        Login login = open();
        logIn(login, "bob", PASSWORD);
        Intent next = waitForStarted(login);
        assertEquals(Activation.class.getName(), next.getComponent().getClassName());
        android.content.SharedPreferences prefs = context().getSharedPreferences("user_data", 0);
        // The inactive account's id is still stored, but the password is not.
        assertEquals(String.valueOf(user("bob").id), prefs.getString("user_id", ""));
        assertFalse(prefs.contains("password"));
        Activation activation = Robolectric.buildActivity(Activation.class, next).setup().get();
        // Activation is built from the started intent and shows the activation message with bob's
        // address filled in.
        waitForText(activation, context().getString(R.string.activation_message, "bob@example.com"));
    }
}
