/*
 * Drives the RegisterWoo sign-up form as a user would and checks the result on the test server and
 * in the "user_data" preferences. A good sign-up stores the new user's id but no password,
 * finishes the form and opens Activation, which names the email. An empty field is refused before
 * any request is made. A username that is already taken shows the server's message and opens
 * nothing, leaving the server with one user.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterTest extends AppTest {
    /** Fills the sign-up form as a user would and taps Register. */
    static RegisterWoo register(String name, String username, String email, String password) {
        // setup() runs the activity through to resumed, so the form's views exist before they are
        // filled.
        RegisterWoo register = Robolectric.buildActivity(RegisterWoo.class).setup().get();
        ((EditText) register.findViewById(R.id.etName)).setText(name);
        ((EditText) register.findViewById(R.id.etUsername)).setText(username);
        ((EditText) register.findViewById(R.id.etEmail)).setText(email);
        ((EditText) register.findViewById(R.id.etPassword)).setText(password);
        register.findViewById(R.id.ibRegister).performClick();
        return register;
    }

    @Test
    public void signUpOpensActivationForTheNewAccount() throws Exception {
        RegisterWoo register = register("Ann", "ann", "ann@example.com", PASSWORD);
        Intent next = waitForStarted(register);
        assertEquals(Activation.class.getName(), next.getComponent().getClassName());
        assertTrue(register.isFinishing());
        // The new account stays inactive until it is activated.
        assertFalse(user("ann").active);
        assertEquals("ann@example.com", user("ann").email);
        SharedPreferences prefs = context().getSharedPreferences("user_data", 0);
        assertEquals(String.valueOf(user("ann").id), prefs.getString("user_id", ""));
        // Only the id is kept on the device; the password must never be written to the
        // preferences.
        assertFalse(prefs.contains("password"));
        // Activation is built from the captured intent so it receives the extras RegisterWoo put
        // in it, which carry the email into its message.
        Activation activation = Robolectric.buildActivity(Activation.class, next).setup().get();
        waitForText(activation, context().getString(R.string.activation_message, "ann@example.com"));
    }

    @Test
    public void emptyFieldOrRefusedSignUpShowsMessage() throws Exception {
        RegisterWoo empty = register("Ann", "ann", "", PASSWORD);
        waitForText(empty, context().getString(R.string.fill_all_fields));
        // postTask stays null because the empty email is caught on the device, so nothing reaches
        // the server.
        assertNull(empty.postTask);
        assertTrue(server.users.isEmpty());
        settle();

        // Creates ann first, so signing up again as "ann" with another email collides on the
        // username.
        registered("ann");
        RegisterWoo taken = register("Ann", "ann", "other@example.com", PASSWORD);
        waitForText(taken, "An account with that username or email already exists.");
        assertNull(shadowOf(taken).getNextStartedActivity());
        assertEquals(1, server.users.size());
    }
}
