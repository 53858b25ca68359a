package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        assertTrue(context().getSharedPreferences("user_data", 0).getString("bearer", "").length() > 0);
    }
}
