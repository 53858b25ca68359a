/*
 * Checks MyOrders: one paid and one unpaid plan order are listed with their ids, plan name and
 * status. Only the unpaid row raises a payment dialog, and answering yes opens Order for that
 * order id and finishes the list.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The orders list; only an unpaid order asks to be paid, then opens Order for it. */
public class MyOrdersTest extends AppTest {
    @Test
    public void unpaidOrderIsPaidThroughOrder() throws Exception {
        JSONObject api = signedIn("ann");
        int paid = unpaidPlanOrder(api, 2173);
        // The first order is marked paid, so the list holds one completed and one unpaid order.
        server.markOrderPaid(paid);
        int unpaid = unpaidPlanOrder(api, 2176);
        MyOrders orders = Robolectric.buildActivity(MyOrders.class).setup().get();
        // The unpaid order's id appearing as text means the list has loaded.
        waitForText(orders, String.valueOf(unpaid));
        assertTrue(texts(orders.getWindow().getDecorView()).contains("Click to pay"));
        assertTrue(texts(orders.getWindow().getDecorView()).contains("Unlimited | Year"));
        assertTrue(texts(orders.getWindow().getDecorView()).contains("completed"));
        ListView list = orders.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Dialog none = ShadowDialog.getLatestDialog();
        // getLatestDialog may be null when no dialog was ever shown, so either null or not showing
        // passes.
        assertTrue(none == null || !none.isShowing());
        list.performItemClick(list.getChildAt(1), 1, 1);
        Dialog pay = ShadowDialog.getLatestDialog();
        assertTrue(pay.isShowing());
        assertTrue(texts(pay.getWindow().getDecorView()).contains("Pay this order?"));
        pay.findViewById(R.id.bYes).performClick();
        Intent order = waitForStarted(orders);
        assertEquals(Order.class.getName(), order.getComponent().getClassName());
        // The order id travels as a string extra.
        assertEquals(String.valueOf(unpaid), order.getStringExtra("order_id"));
        assertTrue(orders.isFinishing());
    }
}
