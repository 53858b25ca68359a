/*
 * Watches navigation in the checkout WebView and drives the order screen from the URLs it sees.
 * When a PayPal page finishes loading, it swaps the order form for the WebView. A URL containing
 * "order-received" calls returnAfterOrder once, guarded by the shared ready flag. A URL containing
 * "cancel_order=true" opens Send with a failed status and closes the order activity.
 */
package lorsadex.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OrderWebViewClient extends WebViewClient {
    public final Order.CheckoutWebView holder;

    public OrderWebViewClient(Order.CheckoutWebView holder) {
        this.holder = holder;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        holder.order.logDebug("ON PAGE FINISHED: " + url);
        // Only URLs containing paypal.com switch the view; the progress dialog is dismissed only
        // when it exists and is showing.
        if (url.contains("paypal.com")) {
            if (holder.order.progressDialog != null && holder.order.progressDialog.isShowing()) {
                holder.order.progressDialog.dismiss();
            }

            holder.order.webView.setVisibility(View.VISIBLE);
            holder.order.scrollView.setVisibility(View.GONE);
            holder.order.orderButton.setVisibility(View.GONE);
            holder.order.logDebug("Showing PayPal");
        }

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        holder.order.logDebug("ON PAGE STARTED: " + url);
        // The same check appears in shouldInterceptRequest; whichever callback sees the URL first
        // sets ready, so returnAfterOrder runs once per order screen.
        if (url.contains("order-received")) {
            if (!holder.order.ready) {
                holder.order.ready = true;
                holder.order.returnAfterOrder();
            }
        }

        super.onPageStarted(view, url, favicon);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // WebView calls this off the UI thread for every resource request, not only page loads, so
        // these substring checks also match subresource URLs.
        if (url.contains("order-received")) {
            if (!holder.order.ready) {
                holder.order.ready = true;
                holder.order.returnAfterOrder();
            }
        } else if (url.contains("cancel_order=true")) {
            holder.order.logDebug("st failed send intent");
            Intent send = new Intent(holder.order, Send.class);
            send.putExtra("status", false);
            if (holder.order.isSubscription) {
                send.putExtra("action", "subscription");
            } else {
                send.putExtra("action", "master_order");
            }

            holder.order.activity.startActivity(send);
            holder.order.activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            holder.order.activity.finish();
        }

        holder.order.logDebug("SHOULD INTERCEPT URL: " + url);
        return super.shouldInterceptRequest(view, url);
    }
}
