package app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import lorsadex.app.R;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderAdapter extends ArrayAdapter<OrderItem> {
  public OrderAdapter(Context context, JSONArray orders, boolean saveData) throws JSONException {
	// The resource ID is 0 because getView inflates its own row layout.
	super(context, 0);
	// The raw array is cached under order_data in the same user_data prefs that ProductPrices uses
	// for "products".
	if(saveData) {
		SharedPreferences prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("order_data", orders.toString());
		editor.apply();
	}
	// A non-object element throws JSONException, and the items before it have already been added.
	for (int i = 0; i < orders.length(); ++i) {
		add(new OrderItem(context, orders.getJSONObject(i)));
	}
	  
  }
  
  @Override
  public View getView(int i, View view, ViewGroup parent) {
	// Get the data item for this position
	OrderItem item = getItem(i);
	// Check if an existing view is being reused, otherwise inflate the view
	if (view == null) {
		// Recycled rows are reused, and all six fields are set below on every call so no stale
		// data shows.
		view = LayoutInflater.from(getContext()).inflate(R.layout.listview_my_orders, parent, false);
	}
	// Lookup view for data population
	TextView orderId = (TextView) view.findViewById(R.id.order_id);
	TextView date = (TextView) view.findViewById(R.id.date);
	TextView status = (TextView) view.findViewById(R.id.status);
	TextView product = (TextView) view.findViewById(R.id.tvProduct);
	TextView paymentMethod = (TextView) view.findViewById(R.id.tvPaymentMethod);
	TextView total = (TextView) view.findViewById(R.id.total);
	
	// Populate the data into the template view using the data object
	orderId.setText(item.orderId);
	date.setText(item.date);
	product.setText(item.product);
	paymentMethod.setText(item.paymentMethod);
	status.setText(item.status);
	total.setText(item.total);
	
	// Return the completed view to render on screen
	return view;
}
}
