package app.handlers;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.api.MessageDialog;
import app.api.OrderItem;
import app.api.OrderAdapter;
import app.api.JsonRequestTask;
import lorsadex.app.MyOrders;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response from the MyOrders activity's orders list request.
 * Checks the response for success, parses order data, and sets up the orders list and click listener.
 */
public class OrdersResponseHandler implements JsonRequestTask.GetCallback {
    /** Reference to the MyOrders activity. */
    public final MyOrders orders;

    /**
     * Constructs a new OrdersResponseHandler for the given MyOrders activity.
     * @param orders The MyOrders activity instance.
     */
    public OrdersResponseHandler(MyOrders orders) {
        this.orders = orders;
    }

    /**
     * Processes the JSON response from the orders list request. If successful, parses order data,
     * initializes the adapter, and sets up the item click listener for order actions.
     * @param object The JSONObject response from the server.
     * @throws JSONException If there is an error parsing the response.
     */
    @Override
    public void onResponse(JSONObject object) throws JSONException {
        if (ResponseChecker.checkResponse(object, orders.context, orders.activity)) {
            if (!object.isNull("orders")) {

                // Parse data
                orders.orders = object.getJSONArray("orders");

                // Create array adapter to fill cards
                orders.ordersAdapter = new OrderAdapter(orders.context, orders.orders, true);

                // Show list
                orders.listView.setAdapter(orders.ordersAdapter);

                // Make item clickable
                orders.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                        // Get selected order
                        OrderItem current = orders.ordersAdapter.getItem(i);
                        String payUrl = current.payUrl;
                        final String orderId = current.orderId;
                        String orderStatus = current.status;

                        // Only orders with a payment link that are not completed can be paid
                        if (!payUrl.equals("null") && !orderStatus.equals("completed")) {
                            orders.payDialog = new MessageDialog(orders.context);
                            orders.payDialog.showGenericDialog(
                                    orders.context.getResources().getString(R.string.pay_order_question),
                                    orders.context.getResources().getString(R.string.pay_order_message),
                                    orders.context.getResources().getString(R.string.pay),
                                    orders.context.getResources().getString(R.string.dismiss),
                                    "", true);

                            orders.payDialog.listener = new MessageDialog.DialogListener() {
                                @Override
                                public void onYesClick(Dialog dialog, View view) {
                                    Intent order = new Intent(orders.context, lorsadex.app.Order.class);
                                    order.putExtra("order_id", orderId);
                                    dialog.dismiss();
                                    orders.startActivity(order);
                                    orders.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    orders.finish();
                                }

                                @Override
                                public void onNoClick(Dialog dialog, View view) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onMaybeClick(Dialog dialog, View view) {
                                    // Do nothing
                                }
                            };
                        }
                    }
                });
            }
        }
    }
}
