/*
 * Checks the Upgrade plan screen after a real log-in. It shows month prices by default and year
 * prices once the year button is picked. The plan and period picked, in either order, decide the
 * sku and variation id of the Order it starts, and starting that order finishes Upgrade. When the
 * kept prices cannot be read, taps made before the fresh prices arrive still count. An unpaid plan
 * makes Upgrade show a warning, whose three buttons close it, open Subscription or pay the order.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;

/** Upgrade shows month and year prices and orders the picked plan, or warns of an unpaid one. */
public class UpgradeTest extends AppTest {
    /** Logs in through the Login screen, which keeps the prices Upgrade starts from, then opens Upgrade. */
    Upgrade open(String user) {
        logIn(user);
        return Robolectric.buildActivity(Upgrade.class).setup().get();
    }

    /**
     * Reads the text of the price view with the given id.
     */
    String price(Upgrade upgrade, int id) {
        return ((TextView) upgrade.findViewById(id)).getText().toString();
    }

    @Test
    public void yearPricesAndPickedPlanGoToOrder() throws Exception {
        account("ann");
        Upgrade upgrade = open("ann");
        // Waiting for the basic month price ensures the prices have arrived; month is the default
        // period.
        waitForText(upgrade, "€4.99 / month");
        assertEquals("€39.99 / month", price(upgrade, R.id.tvPriceStudio));
        // Year switches basic and pro to their year prices, shown per month: €3.99 and €7.99,
        // against the studio month price of €39.99 above.
        upgrade.findViewById(R.id.rbYear).performClick();
        assertEquals("€3.99 / month", price(upgrade, R.id.tvPriceBasic));
        assertEquals("€7.99 / month", price(upgrade, R.id.tvPricePro));
        // ivTwo picks the pro plan, as the "pro-account-year" sku below confirms.
        upgrade.findViewById(R.id.ivTwo).performClick();
        upgrade.findViewById(R.id.bSign).performClick();
        Intent order = waitForStarted(upgrade);
        assertEquals(Order.class.getName(), order.getComponent().getClassName());
        assertEquals("pro-account-year", order.getStringExtra("sku"));
        assertEquals(2174, order.getIntExtra("variation_id", 0));
        assertEquals("year", order.getStringExtra("subscription_renewal"));
        assertTrue(order.getBooleanExtra("isSubscription", false));
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void periodChosenAfterThePlanIsTheOneOrdered() throws Exception {
        account("bob");
        Upgrade upgrade = open("bob");
        waitForText(upgrade, "€4.99 / month");
        // The plan is picked before the period here, and the order still uses the year variant:
        // basic-account-year, variation 2172.
        upgrade.findViewById(R.id.ivOne).performClick();
        upgrade.findViewById(R.id.rbYear).performClick();
        upgrade.findViewById(R.id.bSign).performClick();
        Intent order = waitForStarted(upgrade);
        assertEquals("basic-account-year", order.getStringExtra("sku"));
        assertEquals(2172, order.getIntExtra("variation_id", 0));
    }

    @Test
    public void periodAndSignBeforeThePricesArriveWhenTheKeptOnesCantBeRead() throws Exception {
        signedIn("dan");
        // Keeps an empty products object, so the kept prices have nothing to read.
        context().getSharedPreferences("user_data", 0).edit().putString("products", "{}").apply();
        // Holds background replies, so the taps below happen before the prices come in.
        PausedExecutorService replies = heldTasks();
        Upgrade upgrade = Robolectric.buildActivity(Upgrade.class).setup().get();
        upgrade.findViewById(R.id.rbYear).performClick();
        upgrade.findViewById(R.id.bSign).performClick();
        // Releases the held replies. The year price €3.99 then shows, so the year picked earlier
        // survived.
        replies.runAll();
        waitForText(upgrade, "€3.99 / month");
        // Only this tap, made after the prices arrived, starts an order, with the sku
        // unlimited-account-year.
        upgrade.findViewById(R.id.bSign).performClick();
        assertEquals("unlimited-account-year", waitForStarted(upgrade).getStringExtra("sku"));
    }

    @Test
    public void unpaidPlanWarnsInsteadOfOrdering() throws Exception {
        int order = unpaidPlanOrder(account("cat"), 2173);
        Upgrade upgrade = open("cat");
        // The warning opens on its own when Upgrade starts, so the test waits for it instead of
        // tapping.
        waitUntil("the warning", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(texts(warning.getWindow().getDecorView()).contains("Your pro plan starts when order #" + order + " is paid."));
        // bNo only closes the warning, and tapping sign opens the same dialog again.
        warning.findViewById(R.id.bNo).performClick();
        assertFalse(warning.isShowing());
        upgrade.findViewById(R.id.bSign).performClick();
        assertTrue(warning.isShowing());
        // bMaybe leads to Subscription, while bYes below opens Order with the unpaid order's id.
        warning.findViewById(R.id.bMaybe).performClick();
        assertEquals(Subscription.class.getName(), waitForStarted(upgrade).getComponent().getClassName());
        upgrade.findViewById(R.id.bSign).performClick();
        warning.findViewById(R.id.bYes).performClick();
        Intent pay = waitForStarted(upgrade);
        assertEquals(Order.class.getName(), pay.getComponent().getClassName());
        assertEquals(String.valueOf(order), pay.getStringExtra("order_id"));
    }
}
