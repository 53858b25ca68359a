/*
 * Shows a checkout page for a fixed subscription variant inside a WebView with JavaScript enabled.
 * On create, restart, resume and on returning from another activity, it looks the WebView up
 * again, reloads the checkout URL and installs the client. So the page starts over whenever the
 * activity comes back to the front. The client keeps link navigation inside the WebView, and when
 * a page finishes it hides the progress bar and shows the page.
 */
package lorsadex.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class OrderSubscription extends AppCompatActivity {

    private WebView webView;

    // Resources can only be read once the activity is attached, so these are set in onCreate
    String appUrl,
            checkoutUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_subscription);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        String productUrl = getIntent().getExtras().getString("product_url");
        appUrl = getResources().getString(R.string.app_url);
        // The query string adds a fixed product and variation to the cart; appUrl must be read
        // first because the URL is built from it.
        checkoutUrl = appUrl + "/checkout/?add-to-cart=2167&variation_id=2174&attribute_pa_subscription-type=pro&attribute_pa_renewal-period=year&android=true";

        loadWebView();

        setupWebViewClient();
    }

    @Override
    protected void onResume() {
        // onResume also follows onCreate, so the load started there is restarted here.
        super.onResume();

        loadWebView();
        setupWebViewClient();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView = null;
        loadWebView();
        setupWebViewClient();
    }

    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                findViewById(R.id.pbMastering).setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                logMessage("Dialog dismiss actioned");
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The order-received and PayPal checks only log; they do not change where the page
                // goes.
                if (url.contains(getResources().getString(R.string.app_url) + "/checkout/order-received/")) {
                    logMessage("st new intent actioned");
                }

                if(url.contains("https://www.paypal.com")){
                    logMessage("Paypal actioned");
                }
                // Loading the URL in this same view and returning true keeps link navigation
                // inside the app rather than handing it to a browser.
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void loadWebView() {
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl(checkoutUrl);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        loadWebView();
        setupWebViewClient();
    }

    private static void logMessage(String message) {
        Log.d("MyApp", "MediaPlayer######" + message);
    }
}
