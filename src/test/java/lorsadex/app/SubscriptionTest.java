/*
 * Reaches the Subscription screen the way a user does, through the account tab and its
 * subscriptions button, and checks the details it shows. It also checks what the cancel and change
 * buttons do as the server's status moves. Cancelling leads to pending-cancel and turns the change
 * button into Reactivate. Reactivating restores active, after which the button reads Change plan
 * and opens Upgrade. An unpaid plan turns the button into Pay, which opens Order for that order. A
 * period value with no matching text must still show the details.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The subscription's details, entered from the account tab; cancel, reactivate, change plan and pay. */
public class SubscriptionTest extends AppTest {
    /**
     * Waits for the "Status: …" text so the account data has arrived before the subscriptions
     * button is tapped. Subscription is then built from the intent Main started, so it gets the
     * same extras.
     */
    Subscription open(String planStatus) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.nav_account).performClick();
        waitForText(main, "Status: " + planStatus);
        main.findViewById(R.id.bSubscriptions).performClick();
        return Robolectric.buildActivity(Subscription.class, waitForStarted(main)).setup().get();
    }

    String change(Subscription subscription) {
        return ((Button) subscription.findViewById(R.id.ibChange)).getText().toString();
    }

    @Test
    public void detailsThenCancelReactivateAndChangePlan() throws Exception {
        signedIn("ann");
        server.grantSubscription("ann", "pro-account-year", "active");
        Subscription subscription = open("Active");
        List<String> shown = texts(subscription.getWindow().getDecorView());
        // The details must include today's date in the device's medium format, taken at local
        // midnight.
        String today = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()));
        assertTrue(shown.toString(), shown.contains("Pro | year") && shown.contains("active")
                && shown.contains("ann") && shown.contains(today));
        subscription.findViewById(R.id.ibCancel).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // In this dialog, bNo is the button that leads to the pending-cancel status checked next.
        ask.findViewById(R.id.bNo).performClick();
        waitForText(subscription, "pending-cancel");
        // The status changes on the server's record too, not only on screen.
        assertEquals("pending-cancel", server.users.get(1).subStatus);
        assertEquals(View.GONE, subscription.findViewById(R.id.ibCancel).getVisibility());
        assertEquals("Reactivate", change(subscription));
        subscription.findViewById(R.id.ibChange).performClick();
        // After reactivation the button reads Change plan, so the next tap on it opens Upgrade
        // instead of reactivating again.
        waitForText(subscription, "Change plan");
        assertEquals("active", server.users.get(1).subStatus);
        subscription.findViewById(R.id.ibChange).performClick();
        assertEquals(Upgrade.class.getName(), waitForStarted(subscription).getComponent().getClassName());
    }

    @Test
    public void periodWithNoTextStillShowsTheDetails() throws Exception {
        signedIn("cat");
        server.grantSubscription("cat", "pro", "active");
        open("Active");
        // Overwrites the kept period with "week" after the account screen has stored its values.
        // Subscription is then built with no intent, so it reads only the preferences.
        context().getSharedPreferences("subscription", 0).edit().putString("period", "week").apply();
        Subscription subscription = Robolectric.buildActivity(Subscription.class).setup().get();
        assertTrue(texts(subscription.getWindow().getDecorView()).contains("active"));
        subscription.findViewById(R.id.ibChange).performClick();
        assertEquals(Upgrade.class.getName(), waitForStarted(subscription).getComponent().getClassName());
    }

    @Test
    public void unpaidPlanIsPaidThroughOrder() throws Exception {
        // Creates an unpaid order for variation 2173 and keeps its id, which the Pay button must
        // pass on.
        int order = unpaidPlanOrder(signedIn("bob"), 2173);
        Subscription subscription = open("Pending");
        // Opening a pending plan shows a dialog first; it is dismissed to reach the button.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("Pay", change(subscription));
        subscription.findViewById(R.id.ibChange).performClick();
        Intent pay = waitForStarted(subscription);
        assertEquals(Order.class.getName(), pay.getComponent().getClassName());
        assertEquals(String.valueOf(order), pay.getStringExtra("order_id"));
    }
}
