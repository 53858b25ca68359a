/*
 * Fills the Support form and checks the ticket the test server receives. The typed name, subject
 * and message are sent along with the signed-in account's email and username. An empty name blocks
 * sending with the fill-all-fields message. The FAQ link opens Faq and finishes the form.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SupportTest extends AppTest {
    /**
     * Builds a fresh Support screen each time, fills it and taps send, returning the screen for
     * the checks that follow.
     */
    static Support send(String name, String subject, String message) {
        Support support = Robolectric.buildActivity(Support.class).setup().get();
        ((EditText) support.findViewById(R.id.etName)).setText(name);
        ((EditText) support.findViewById(R.id.etSubject)).setText(subject);
        ((EditText) support.findViewById(R.id.etMessage)).setText(message);
        support.findViewById(R.id.ibSend).performClick();
        return support;
    }

    @Test
    public void ticketReachesTheServerAndIsConfirmed() throws Exception {
        signedIn("ann");
        Support support = send("Ann", "Upload", "My upload stops at 50%.");
        waitForText(support, context().getString(R.string.support_message_sent));
        assertEquals(1, server.supportMessages.size());
        JSONObject ticket = server.supportMessages.get(0);
        assertEquals("Upload", ticket.getString("subject"));
        assertEquals("My upload stops at 50%.", ticket.getString("message"));
        assertEquals("Ann", ticket.getString("name"));
        // The email and username are never typed; they come from the signed-in account.
        assertEquals("ann@example.com", ticket.getString("email"));
        assertEquals("ann", ticket.getString("username"));
    }

    @Test
    public void emptyOrBlankFieldIsRefused() throws Exception {
        signedIn("ann");
        waitForText(send("", "Upload", "Help"), context().getString(R.string.fill_all_fields));
        // The refusal happens before any request, so the server records no ticket.
        assertTrue(server.supportMessages.isEmpty());
    }

    @Test
    public void faqLinkClosesTheFormForTheFaq() throws Exception {
        signedIn("ann");
        Support support = Robolectric.buildActivity(Support.class).setup().get();
        support.findViewById(R.id.tvFaq).performClick();
        // The started intent is checked by class name, and the form finishes so that going back
        // from Faq skips it.
        assertEquals(Faq.class.getName(), shadowOf(support).getNextStartedActivity().getComponent().getClassName());
        assertTrue(support.isFinishing());
    }
}
