/*
 * Runs Order through checkout against the test server: a master download order, a new customer
 * filling the billing form before a subscription cart, coupons leading to a free subscription, and
 * CouponHandler replies applied to a hand-set cart. The static helpers open Order with an intent,
 * then read, type and click views by id. billed and proYear set up the state a returning
 * subscriber has, a saved German address and the intent Upgrade sends. Checks rely on waitForView
 * and waitForText because prices, tax and replies arrive from background requests.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.util.List;

import app.api.FileUploadTask;
import app.api.ProductDiscount;
import app.handlers.ApiUtils;
import app.handlers.CouponHandler;
import app.net.HttpPostClient;

/** Checkout in Order, and the coupon reply rules it rests on. */
public class OrderTest extends AppTest {
    static String url(String endpoint) {
        return ApiUtils.getUrl(endpoint, context());
    }

    static JSONObject post(String endpoint, JSONObject body) throws Exception {
        // Posts with the signed-in user's token and parses the body, which is element 1 of the
        // client's result.
        return new JSONObject(new HttpPostClient().post(url(endpoint), body, ApiUtils.getToken(context()))[1]);
    }

    /** A saved German billing address, sent as the app's address screens send it. */
    static void billed(String user) throws Exception {
        JSONObject address = new JSONObject().put("first_name", user).put("last_name", "Smith").put("country", "DE");
        // The address is saved together with the EUR currency, so carts for this user show euros
        // and German tax.
        post("edit_customer", new JSONObject().put("customer",
                new JSONObject().put("billing_address", address).put("currency", "EUR")));
    }

    /** Order as Upgrade opens it for the pro plan paid yearly. */
    static Intent proYear() {
        // An intent with subscription, plan, renewal, product and variation extras; the numbers
        // are the catalogue's ids.
        return new Intent(context(), Order.class).putExtra("isSubscription", true).putExtra("subscription_type", "pro")
                .putExtra("subscription_renewal", "year").putExtra("variation_id", 2174).putExtra("product_id", 2167);
    }

    static Order open(Intent intent) {
        return Robolectric.buildActivity(Order.class, intent).setup().get();
    }

    static String text(Order order, int id) {
        return ((TextView) order.findViewById(id)).getText().toString();
    }

    static void waitForView(Order order, int id, String text) {
        // The failure message includes the text last seen, which helps when a wait times out.
        waitUntil(text + " in view, seen " + text(order, id), () -> text(order, id).equals(text));
    }

    static void type(Order order, int id, String text) {
        ((EditText) order.findViewById(id)).setText(text);
    }

    static void click(Order order, int id) {
        order.findViewById(id).performClick();
    }

    static List<String> shown(Order order) {
        return texts(order.getWindow().getDecorView());
    }

    @Test
    public void masterOrderShowsTheCartAndLeavesThePaymentPageUnpaidUntilPaid() throws Exception {
        signedIn("ann");
        billed("ann");
        String token = ApiUtils.getToken(context());
        // Sixty-four zero bytes are uploaded as song.mp3.
        FileUploadTask upload = new FileUploadTask(url("upload"), new ByteArrayInputStream(new byte[64]), token, "song.mp3");
        upload.callback = new FileUploadTask.UploadCallback() {
            public void onResult(JSONObject result) {}
            public void onProgress(Integer... values) {}
        };
        // doInBackground runs the upload on this thread, so the master exists before the order is
        // posted.
        int id = upload.doInBackground().getJSONObject("master").getInt("ID");
        // The order endpoint sets the format to wav and returns the master_data that Order
        // receives.
        JSONObject masterData = post("order", new JSONObject().put("ID", id).put("format", "wav")).getJSONObject("master_data");
        // as Preview opens it
        Order order = open(new Intent(context(), Order.class).putExtra("format", "wav").putExtra("master_data", masterData.toString())
                .putExtra("master_id", id).putExtra("product_id", context().getResources().getInteger(R.integer.master_id))
                .putExtra("variation_id", 2183).putExtra("isSubscription", false));

        // A DE address brings German tax at 19 %, shown once the cart has loaded.
        waitForView(order, R.id.tvTax, "MwSt (19.00%)");
        assertEquals("ann", text(order, R.id.tvFirstName));
        assertEquals("Smith", text(order, R.id.tvLastName));
        assertEquals("Master download", text(order, R.id.tvProductName));
        assertEquals("5.99€", text(order, R.id.tvProductPrice));
        // The total is 5.99 plus 19 %: 5.99 × 1.19 = 7.1281, shown as 7.13€.
        assertEquals("7.13€", text(order, R.id.tvTotalAmount));
        // The billing form stays hidden because a saved address exists.
        assertEquals(View.GONE, order.findViewById(R.id.billingLayout).getVisibility());

        click(order, R.id.ibOrder);
        waitForText(order, "Please accept the terms of service.");
        settle();
        // Without the terms ticked, no order reaches the server.
        assertTrue(server.orders.isEmpty());

        ((CheckBox) order.findViewById(R.id.cBTerms)).setChecked(true);
        click(order, R.id.ibOrder);
        WebView web = order.findViewById(R.id.webView);
        waitUntil("the payment page", () -> shadowOf(web).getLastLoadedUrl() != null);
        // The first order gets number 1000.
        backend.Backend.Order placed = server.orders.get(1000);
        // The payment page is the order-pay address with the order's key.
        assertEquals(server.base + "/checkout/order-pay/1000/?pay_for_order=true&key=" + placed.orderKey,
                shadowOf(web).getLastLoadedUrl());
        assertEquals("pending", placed.status);
        // Placing the order leaves both the order and its master pending.
        assertEquals("pending", server.users.get(1).masters.get(id).getString("post_status"));

        // paid outside the app; the page then comes back to the order-received address
        server.markOrderPaid(1000);
        // onPageStarted is called by hand with the order-received address, which ends checkout.
        shadowOf(web).getWebViewClient().onPageStarted(web, server.base + "/checkout/order-received/1000/?key=" + placed.orderKey, null);
        Intent next = waitForStarted(order);
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isOrder", false));
        String kept = context().getSharedPreferences("user_data", 0).getString("master_data", "{}");
        // The master kept in user_data is now mastering.
        assertEquals("mastering", new JSONObject(kept).getJSONObject(String.valueOf(id)).getString("post_status"));
        assertTrue(order.isFinishing());
    }

    @Test
    public void newCustomerFillsTheBillingFormThenSeesTheSubscriptionCart() throws Exception {
        signedIn("bob");
        Order order = open(proYear());
        // bob has no saved address, so the billing form opens first with that title.
        waitForView(order, R.id.toolbar_title, "Billing address");
        assertEquals(View.VISIBLE, order.findViewById(R.id.billingLayout).getVisibility());
        // The first name is filled in from the user name.
        assertEquals("bob", text(order, R.id.etFirstName));
        // Waits until Order has made its first country selection, so the selection below is not
        // overwritten.
        waitUntil("the country preselected", () -> !order.firstCountrySelection);

        Spinner countries = order.findViewById(R.id.sCountry);
        countries.setSelection(order.countryAdapter.getPosition("United Kingdom"));
        Spinner currencies = order.findViewById(R.id.sCurrency);
        // Picking a country selects its currency.
        waitUntil("the country's currency", () -> "Pound sterling (£)".equals(currencies.getSelectedItem()));
        // The state spinner is hidden for the United Kingdom, so the state goes into the text
        // field etState.
        assertEquals(View.GONE, order.findViewById(R.id.sState).getVisibility());

        type(order, R.id.etLastName, "Stone");
        type(order, R.id.etState, "Yorkshire");
        click(order, R.id.ibOrder);
        // The order is refused until the country is confirmed.
        waitForText(order, "Please confirm your country.");
        settle();
        ((CheckBox) order.findViewById(R.id.cBCountry)).setChecked(true);
        click(order, R.id.ibOrder);

        // Once the address is saved, the cart loads with UK VAT at 20 %.
        waitForView(order, R.id.tvTax, "VAT (20.00%)");
        JSONObject billing = server.users.get(1).billing;
        assertEquals("Stone", billing.getString("last_name"));
        assertEquals("GB", billing.getString("country"));
        assertEquals("Yorkshire", billing.getString("state"));
        // The server stores the chosen currency as GBP.
        assertEquals("GBP", server.users.get(1).currency);
        assertEquals("Pro | year", text(order, R.id.tvProductName));
        assertEquals("£98.95", text(order, R.id.tvTotalAmount));
        assertEquals("Stone", text(order, R.id.tvLastName));
        // With billing done, the button reads "Proceed to payment" and the form is hidden.
        assertEquals("Proceed to payment", text(order, R.id.ibOrder));
        assertEquals(View.GONE, order.findViewById(R.id.billingLayout).getVisibility());
    }

    @Test
    public void couponsThenAFreeSubscriptionOrderGoesToSend() throws Exception {
        signedIn("cid");
        billed("cid");
        Order order = open(proYear());
        waitForView(order, R.id.tvTax, "MwSt (19.00%)");
        // The coupon field stays hidden until the coupon label is tapped.
        assertEquals(View.GONE, order.findViewById(R.id.etCoupon).getVisibility());
        click(order, R.id.tvCoupon);
        assertEquals(View.VISIBLE, order.findViewById(R.id.etCoupon).getVisibility());

        click(order, R.id.ibCoupon);
        // An empty code is refused before any request.
        waitForText(order, "Please enter a coupon code.");
        settle();
        type(order, R.id.etCoupon, "NOPE");
        click(order, R.id.ibCoupon);
        waitForText(order, "Coupon \"NOPE\" does not exist.");
        settle();
        // A refused coupon shows no discount line.
        assertEquals(View.GONE, order.findViewById(R.id.tvDiscount).getVisibility());

        server.addCoupon("FREE", 100);
        type(order, R.id.etCoupon, "FREE");
        click(order, R.id.ibCoupon);
        waitForText(order, "Coupon free: 100% off the first payment.");
        assertEquals("Discount(FREE)", text(order, R.id.tvDiscount));
        // A 100 % coupon removes the whole 95.88 price, leaving 0.00€.
        assertEquals("95.88", text(order, R.id.tvDiscountAmount));
        assertEquals("0.00€", text(order, R.id.tvTotalAmount));
        // The disclaimer appears because this is a subscription.
        assertEquals("Note: a coupon applies to the first payment only", text(order, R.id.tvDisclaimer));
        // Once a coupon is applied, the coupon field hides again.
        assertEquals(View.GONE, order.findViewById(R.id.etCoupon).getVisibility());

        ((CheckBox) order.findViewById(R.id.cBTerms)).setChecked(true);
        click(order, R.id.ibOrder);
        Intent next = waitForStarted(order);
        // A free order skips the payment page and opens Send with status true and action
        // "subscription".
        assertEquals(Send.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("status", false));
        assertEquals("subscription", next.getStringExtra("action"));
    }

    @Test
    public void couponRepliesChangeOnlyWhatTheyCarry() throws Exception {
        signedIn("dee");
        // an order id the server does not know: checkout is refused with its message
        Order order = open(new Intent(context(), Order.class).putExtra("order_id", "7"));
        waitForText(order, "This order does not exist.");
        // After the refusal, no payment page is loaded.
        assertNull(shadowOf((WebView) order.findViewById(R.id.webView)).getLastLoadedUrl());

        ProductDiscount cart = new ProductDiscount(context(), new JSONObject("{\"price\":\"10\",\"tax\":1.5,\"total\":\"11.50€\","
                + "\"attributes\":{}}"));
        // The cart and code are set directly, so the handler below works on known values.
        order.cartSummary = cart;
        order.couponCode = "X";
        new CouponHandler(order).onResponse(new JSONObject("{\"status\":true,\"discount\":2.5}"));
        waitForText(order, "Coupon code applied");
        assertEquals("2.5", text(order, R.id.tvDiscountAmount));
        assertEquals("1.5", text(order, R.id.tvTaxAmount));
        // The handler shows the reply's discount but keeps the cart's tax, total and amount as
        // they were.
        assertEquals("11.50€", text(order, R.id.tvTotalAmount));
        assertEquals("10", text(order, R.id.tvAmount));
        assertEquals("Discount(X)", text(order, R.id.tvDiscount));
        // With no subscription extras, the disclaimer stays hidden.
        assertEquals(View.GONE, order.findViewById(R.id.tvDisclaimer).getVisibility());

        new CouponHandler(order).onResponse(new JSONObject("{\"status\":false,\"discount\":9}"));
        // A reply with status false changes nothing: the old discount stays and 9 is never shown.
        assertEquals("2.5", text(order, R.id.tvDiscountAmount));
        assertFalse(shown(order).contains("9.0"));
    }
}
