/*
 * Checks OrderSubscription: given a product_url extra, it loads a checkout URL with fixed product,
 * variation and attribute parameters into a WebView with JavaScript on. The WebView stays hidden
 * behind a progress bar until the page finishes, and links are loaded in the same WebView.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.web.HttpGetClient;

/** The subscription checkout page. */
public class OrderSubscriptionTest extends AppTest {
    @Test
    public void loadsTheCheckoutPageAndShowsItOnceLoaded() throws Exception {
        String appUrl = context().getString(R.string.app_url);
        OrderSubscription page = Robolectric.buildActivity(OrderSubscription.class, new Intent(context(), OrderSubscription.class)
                .putExtra("product_url", appUrl + "/product/plans/")).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The page appends the cart parameters and android=true to the site's checkout path.
        String checkout = appUrl + "/checkout/?add-to-cart=2167&variation_id=2174&attribute_pa_subscription-type=pro"
                + "&attribute_pa_renewal-period=year&android=true";
        assertEquals(checkout, shadowOf(web).getLastLoadedUrl());
        // The test server's checkout page answers these parameters with the plan and price named
        // here.
        assertTrue(new HttpGetClient().get(checkout, null)[1].contains("Checkout: Pro | Year, 95.88€ (product 2167, variation 2174)"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Until onPageFinished, the WebView is hidden and the progress bar shows.
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pbMastering).getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // onPageFinished is called by hand because Robolectric does not load pages itself.
        client.onPageFinished(web, checkout);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.pbMastering).getVisibility());

        // links are followed inside the page
        String received = appUrl + "/checkout/order-received/1000/";
        // Returning true means the client loaded the link itself, as getLastLoadedUrl confirms.
        assertTrue(client.shouldOverrideUrlLoading(web, received));
        assertEquals(received, shadowOf(web).getLastLoadedUrl());
    }
}
