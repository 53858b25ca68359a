/*
 * Runs MyAccount against the test server, often with a plan cached in user_data beforehand. The
 * screen shows the cached plan and then replaces it with the fetched one, and its buttons start
 * their screens. A refused token keeps the cached plan and asks for a new login, and an unpaid
 * order opens a dialog that can view or pay it.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** My account draws the cached plan, then the fetched one, opens its screens and warns of an unpaid plan. */
public class MyAccountTest extends AppTest {
    /**
     * Stores the plan as a JSON string under subscription, active with no payment due, so the
     * screen has something to draw before any reply.
     */
    void cachePlan(String type) throws Exception {
        JSONObject sub = new JSONObject().put("type", type).put("has_subscription", true).put("has_on_hold", false)
                .put("manage_url", "https://localhost:8443/my-account/").put("status", "active").put("message", "")
                .put("order_id", "0").put("action", "").put("needs_payment", false);
        context().getSharedPreferences("user_data", 0).edit().putString("subscription", sub.toString()).apply();
    }

    String started(MyAccount account, int button) {
        account.findViewById(button).performClick();
        Intent next = waitForStarted(account);
        // An intent with no component is described by its action and data (a web page), otherwise
        // by its target class name.
        return next.getComponent() == null ? next.getAction() + " " + next.getDataString() : next.getComponent().getClassName();
    }

    @Test
    public void fetchedPlanReplacesTheCachedOneAndButtonsOpenTheirScreens() throws Exception {
        signedIn("ann");
        server.grantSubscription("ann", "pro", "active");
        cachePlan("basic");
        MyAccount account = Robolectric.buildActivity(MyAccount.class).setup().get();
        waitForText(account, "Your plan: Pro");
        waitForText(account, "Status: Active");
        // The subscriptions button opens the view-subscription page under the plan's manage_url.
        assertEquals(Intent.ACTION_VIEW + " https://localhost:8443/my-account/view-subscription/1000/", started(account, R.id.bSubscriptions));
        assertEquals(MyAddress.class.getName(), started(account, R.id.bAddress));
        assertEquals(MyMasters.class.getName(), started(account, R.id.bMyMasters));
        assertEquals(MyOrders.class.getName(), started(account, R.id.bOrders));
        assertEquals(Upgrade.class.getName(), started(account, R.id.bUpgrade));
        // Logout starts Login, removes bearer from user_data and finishes the screen.
        assertEquals(Login.class.getName(), started(account, R.id.bLogout));
        assertFalse(context().getSharedPreferences("user_data", 0).contains("bearer"));
        assertTrue(account.isFinishing());
    }

    @Test
    public void cachedPlanStaysWhenTheServerRefuses() throws Exception {
        cachePlan("basic");
        // A stale bearer makes the server refuse, so the cached Basic plan stays on screen beside
        // the login message.
        context().getSharedPreferences("user_data", 0).edit().putString("bearer", "stale").apply();
        MyAccount account = Robolectric.buildActivity(MyAccount.class).setup().get();
        waitForText(account, "Please log in again.");
        assertTrue(texts(account.getWindow().getDecorView()).contains("Your plan: Basic"));
    }

    @Test
    public void unpaidPlanDialogPaysItsOrder() throws Exception {
        int order = unpaidPlanOrder(signedIn("cat"), 2173);
        MyAccount account = Robolectric.buildActivity(MyAccount.class).setup().get();
        waitForText(account, "Status: Pending");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Your pro plan starts when order #" + order + " is paid."));
        // bView opens the order-pay page. bPay starts Order with the order id and checkout URL,
        // closes the dialog and finishes the account screen.
        dialog.findViewById(R.id.bView).performClick();
        assertTrue(waitForStarted(account).getDataString().contains("/checkout/order-pay/" + order + "/"));
        dialog.findViewById(R.id.bPay).performClick();
        Intent pay = waitForStarted(account);
        assertEquals(Order.class.getName(), pay.getComponent().getClassName());
        assertEquals(String.valueOf(order), pay.getStringExtra("order_id"));
        assertTrue(pay.getStringExtra("checkout_url").contains("/checkout/order-pay/" + order + "/"));
        assertFalse(dialog.isShowing());
        assertTrue(account.isFinishing());
    }
}
