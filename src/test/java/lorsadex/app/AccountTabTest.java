/*
 * Drives Main's account tab against the backend replacement for three accounts: a pro plan pending
 * cancel, a free plan, and a plan whose order is unpaid. Each test signs in before calling
 * openAccountTab, which builds Main and taps the nav button straight away. The screens that the
 * tab's buttons start are read back from Robolectric's started-activity queue, and started waits
 * for the next intent there.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The account tab shows the plan and its status, opens its screens and warns of an unpaid plan. */
public class AccountTabTest extends AppTest {
    Main openAccountTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.nav_account).performClick();
        return main;
    }

    /**
     * Each call takes one intent off the queue, so successive calls must follow the order of the
     * taps.
     */
    String started(Main main, int button) {
        main.findViewById(button).performClick();
        return waitForStarted(main).getComponent().getClassName();
    }

    @Test
    public void showsThePlanAndOpensItsScreens() throws Exception {
        signedIn("ann");
        server.grantSubscription("ann", "pro", "pending-cancel");
        Main main = openAccountTab();
        waitForText(main, "Your plan: Pro");
        waitForText(main, "Status: Pending cancel");
        assertEquals(Subscription.class.getName(), started(main, R.id.bSubscriptions));
        assertEquals(MyAddress.class.getName(), started(main, R.id.bAddress));
        assertEquals(MyOrders.class.getName(), started(main, R.id.bOrders));
        assertEquals(Upgrade.class.getName(), started(main, R.id.bUpgrade));
        // The masters button switches tabs inside Main instead of starting an activity, so the
        // test waits on the title.
        main.findViewById(R.id.bMyMasters).performClick();
        waitUntil("masters tab", () -> main.titleView.getText().toString().equals(main.getString(R.string.masters)));
        // Logout comes last because it clears the bearer token and finishes Main.
        assertEquals(Login.class.getName(), started(main, R.id.bLogout));
        assertFalse(context().getSharedPreferences("user_data", 0).contains("bearer"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void freePlanHidesTheStatusAndItsButtonOpensNothing() throws Exception {
        signedIn("bob");
        Main main = openAccountTab();
        waitForText(main, "Your plan: Free");
        assertEquals(View.GONE, main.findViewById(R.id.tvStatus).getVisibility());
        // Drains any intent queued while Main started, so the null below can only come from the
        // subscriptions tap.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.bSubscriptions).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void unpaidPlanWarnsAndPaysItsOrder() throws Exception {
        JSONObject api = signedIn("cat");
        // 2173 is sent as the variation id of the plan's checkout item.
        int order = unpaidPlanOrder(api, 2173);
        Main main = openAccountTab();
        waitForText(main, "Status: Pending");
        // The warning is taken to be the most recent dialog once the pending status is on screen.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(texts(warning.getWindow().getDecorView()).contains("Your pro plan starts when order #" + order + " is paid."));
        warning.findViewById(R.id.bYes).performClick();
        Intent pay = waitForStarted(main);
        assertEquals(Order.class.getName(), pay.getComponent().getClassName());
        assertEquals(String.valueOf(order), pay.getStringExtra("order_id"));
        // While the order is still unpaid, the subscriptions button also leads to paying that same
        // order.
        main.findViewById(R.id.bSubscriptions).performClick();
        assertEquals(String.valueOf(order), waitForStarted(main).getStringExtra("order_id"));
    }
}
