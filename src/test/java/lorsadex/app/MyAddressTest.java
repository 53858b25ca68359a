/*
 * Drives the MyAddress billing screen, which loads the user's stored address, switches currency
 * and state input with the chosen country, and saves through the server or says what is missing.
 * open waits for the country adapter, since the spinners fill asynchronously, and select waits
 * until the spinner reports the chosen item. Saving needs a name and the ticked country box, and
 * ends by finishing the screen.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import app.handlers.ApiUtils;
import app.net.HttpPostClient;
import backend.Backend;

/** The billing address loads, follows the country (currencies, states) and saves; or says what is missing. */
public class MyAddressTest extends AppTest {
    MyAddress open() {
        MyAddress address = Robolectric.buildActivity(MyAddress.class).setup().get();
        waitUntil("countries", () -> address.countrySpinner.getAdapter() != null);
        return address;
    }

    void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Every matching position is selected; with unique labels that is one, and the wait
            // covers the selection listeners running.
            if (spinner.getItemAtPosition(i).equals(item)) spinner.setSelection(i);
        }
        waitUntil(item + " selected", () -> item.equals(spinner.getSelectedItem()));
    }

    @Test
    public void countryChangesCurrencyAndStatesAndTheAddressIsSaved() throws Exception {
        signedIn("ann");
        MyAddress address = open();
        // The first name comes from the signed-in user.
        assertEquals("ann", address.firstNameField.getText().toString());
        select(address.countrySpinner, "United Kingdom");
        waitUntil("pounds", () -> "Pound sterling (£)".equals(address.currencySpinner.getSelectedItem()));
        // The United Kingdom uses a free-text state field; the United States swaps in a state
        // spinner that starts at its prompt.
        assertEquals(View.VISIBLE, address.stateField.getVisibility());
        assertEquals(View.GONE, address.stateSpinner.getVisibility());
        select(address.countrySpinner, "United States");
        waitUntil("dollars", () -> "US Dollar ($)".equals(address.currencySpinner.getSelectedItem()));
        assertEquals(View.VISIBLE, address.stateSpinner.getVisibility());
        assertEquals("Select a state", address.stateSpinner.getSelectedItem());
        select(address.stateSpinner, "Texas");
        ((EditText) address.findViewById(R.id.etLastName)).setText("Lee");
        // Ticking cBCountry confirms the country; without it, saving stops with a message.
        address.findViewById(R.id.cBCountry).performClick();
        address.findViewById(R.id.ibOrder).performClick();
        waitUntil("saved and closed", address::isFinishing);
        Backend.User user = server.users.values().iterator().next();
        JSONObject billing = user.billing;
        assertEquals("Lee", billing.getString("last_name"));
        // Saved values are codes: United States becomes US, Texas becomes TX, and the currency
        // USD.
        assertEquals("US", billing.getString("country"));
        assertEquals("TX", billing.getString("state"));
        assertEquals("USD", user.currency);
    }

    @Test
    public void typedStateReplacesTheOldCountrysState() throws Exception {
        signedIn("cat");
        JSONObject address = new JSONObject().put("first_name", "Cat").put("last_name", "Lee").put("country", "US").put("state", "NY");
        // Puts a US address with state NY on the server before the screen opens, so the screen
        // loads New York.
        new HttpPostClient().post(ApiUtils.getUrl("edit_customer", context()), new JSONObject().put("customer",
                new JSONObject().put("billing_address", address).put("currency", "USD")), ApiUtils.getToken(context()));
        MyAddress screen = open();
        waitUntil("the state", () -> "New York".equals(screen.stateSpinner.getSelectedItem()));
        select(screen.countrySpinner, "United Kingdom");
        screen.stateField.setText("Yorkshire");
        screen.findViewById(R.id.cBCountry).performClick();
        screen.findViewById(R.id.ibOrder).performClick();
        waitUntil("saved and closed", screen::isFinishing);
        JSONObject billing = server.users.values().iterator().next().billing;
        assertEquals("GB", billing.getString("country"));
        // Switching to the United Kingdom drops NY, so the typed Yorkshire is saved with GB.
        assertEquals("Yorkshire", billing.getString("state"));
    }

    @Test
    public void missingNameOrUntickedCountrySavesNothing() throws Exception {
        signedIn("bob");
        MyAddress address = open();
        // Ticks the box while the last name is empty, so the missing name is reported first. The
        // second click unticks it, so the country message follows.
        address.findViewById(R.id.cBCountry).performClick();
        address.findViewById(R.id.ibOrder).performClick();
        waitForText(address, "Please fill in all the fields.");
        ((EditText) address.findViewById(R.id.etLastName)).setText("Lee");
        address.findViewById(R.id.cBCountry).performClick();
        address.findViewById(R.id.ibOrder).performClick();
        waitForText(address, "Please confirm your country.");
        assertFalse(address.isFinishing());
        // Neither attempt finishes the screen or stores any billing field.
        assertTrue(server.users.values().iterator().next().billing.length() == 0);
    }
}
