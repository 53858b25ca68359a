/*
 * Covers the Activation screen: opening an emailed link, resending it, refusing a link for another
 * account, and logging in on return after the link was opened outside the app. signUp registers
 * through the app so that its preferences hold the account. openLink starts Activation with a view
 * intent for the link, and bearer reads the token the app keeps. Each outcome is checked both on
 * screen and in the backend replacement's users and tokens.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.web.HttpGetClient;

public class ActivationTest extends AppTest {
    /** Signs up in the app, which leaves the account's details in the prefs. */
    static Intent signUp(String username) {
        // Returns the intent the register screen starts after signing up, which a test can hand on
        // to Activation.
        return waitForStarted(RegisterTest.register(username, username, username + "@example.com", PASSWORD));
    }

    static ActivityController<Activation> openLink(String link) {
        // setClass sends the view intent straight to Activation, without resolving it by its data.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context(), Activation.class);
        return Robolectric.buildActivity(Activation.class, view).setup();
    }

    static String bearer() {
        // An empty string means no token is held.
        return context().getSharedPreferences("user_data", 0).getString("bearer", "");
    }

    @Test
    public void linkActivatesAndOpensMainWithTheToken() throws Exception {
        signUp("ann");
        Activation activation = openLink(server.activationLink("ann")).get();
        Intent next = waitForStarted(activation);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(user("ann").active);
        // assertSame checks that the stored token maps to that very user object on the server.
        assertSame(user("ann"), server.tokens.get(bearer()));
        // the activation reply leaves the prices that the account tab's Upgrade starts from
        Main main = Robolectric.buildActivity(Main.class, next).setup().get();
        main.findViewById(R.id.nav_account).performClick();
        waitUntil("the account tab", () -> main.findViewById(R.id.bUpgrade) != null);
        main.findViewById(R.id.bUpgrade).performClick();
        Upgrade upgrade = Robolectric.buildActivity(Upgrade.class, waitForStarted(main)).setup().get();
        waitForText(upgrade, "€4.99 / month");
    }

    @Test
    public void resendMailsANewLink() throws Exception {
        signUp("ann");
        String first = server.activationLink("ann");
        // Built without an intent, the screen works from the account details that signUp left in
        // the preferences.
        Activation activation = Robolectric.buildActivity(Activation.class).setup().get();
        activation.findViewById(R.id.bSend).performClick();
        waitForText(activation, "We sent a new activation link to ann@example.com.");
        // Resending replaces the link held for the account but leaves the account inactive.
        assertNotEquals(first, server.activationLink("ann"));
        assertFalse(user("ann").active);
    }

    @Test
    public void linkOfAnotherAccountIsRefusedUnlessTheAppHoldsNone() throws Exception {
        signUp("ann");
        registered("bob");
        // ann's details are still in the preferences, so bob's link is refused before any request
        // is sent, as the null activationRequest shows.
        Activation activation = openLink(server.activationLink("bob")).get();
        waitForText(activation, "This activation link is for a different account");
        assertNull(activation.activationRequest);
        assertFalse(user("bob").active);

        // Once the preferences are cleared, the same link is accepted and its token is kept.
        context().getSharedPreferences("user_data", 0).edit().clear().apply();
        waitForStarted(openLink(server.activationLink("bob")).get());
        assertTrue(user("bob").active);
        assertSame(user("bob"), server.tokens.get(bearer()));
    }

    @Test
    public void comingBackAfterTheBrowserOpenedTheLinkLogsIn() throws Exception {
        // Started with the intent from signing up, as when the app comes back to this screen.
        ActivityController<Activation> controller = Robolectric.buildActivity(Activation.class, signUp("ann")).setup();
        // A pause and resume makes the screen check the account again. Before the link is opened,
        // the account stays inactive and no token is kept.
        controller.pause().resume();
        waitForText(controller.get(), "Your account is not active yet. Please open the link we sent to ann@example.com.");
        assertEquals("", bearer());

        // Opens the link outside the app, without a token, as a browser would.
        new HttpGetClient().get(server.activationLink("ann"), null);
        controller.pause().resume();
        assertEquals(Main.class.getName(), waitForStarted(controller.get()).getComponent().getClassName());
        assertSame(user("ann"), server.tokens.get(bearer()));
    }
}
