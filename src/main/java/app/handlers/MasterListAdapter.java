/*
 * Turns each MasterItem in a list into one row of the masters list layout. getView reuses a
 * recycled row when given one, fills the row's name, date, format, size and status texts, and then
 * shows or hides the format badge, error icon, loading spinner and play icon according to the
 * item's post status.
 */
package app.handlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import lorsadex.app.MasterItem;
import lorsadex.app.R;

public class MasterListAdapter extends ArrayAdapter<MasterItem> {
	/**
	 * This is the same list handed to the superclass, and getCount reads its size directly.
	 */
	public ArrayList<MasterItem> masters;

	public MasterListAdapter(Context context, ArrayList<MasterItem> masters) {
		super(context, 0, masters);
		this.masters = masters;
	}

	@Override
	public int getCount() {
		return masters.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		MasterItem master = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			// attachToRoot is false because the ListView adds the returned row itself.
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.listview_my_masters, parent, false);
		}
		// Lookup view for data population
		TextView tvName = (TextView) convertView.findViewById(R.id.name);
		TextView tvDate = (TextView) convertView.findViewById(R.id.date);
		TextView tvFormat = (TextView) convertView.findViewById(R.id.format);
		TextView tvSize = (TextView) convertView.findViewById(R.id.size);
		TextView tvAction = (TextView) convertView.findViewById(R.id.action);
		// Populate the data into the template view using the data object
		tvName.setText(master.name);
		tvDate.setText(master.date);
		tvFormat.setText(master.format);
		tvSize.setText(master.size);
		tvAction.setText(master.statusText);
		// Switching on a String throws NullPointerException when postStatus is null. A status that
		// matches no case leaves every visibility as the recycled row last had it.
		switch (master.postStatus) {
		case "pending":
			convertView.findViewById(R.id.ivFormatBackground).setVisibility(
					View.VISIBLE);
			convertView.findViewById(R.id.format).setVisibility(View.GONE);
			convertView.findViewById(R.id.errorImage).setVisibility(View.GONE);
			convertView.findViewById(R.id.loading).setVisibility(View.GONE);
			convertView.findViewById(R.id.playImage)
					.setVisibility(View.VISIBLE);
			break;
		case "publish":
		case "private":
			convertView.findViewById(R.id.format).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.loading).setVisibility(View.GONE);
			convertView.findViewById(R.id.ivFormatBackground).setVisibility(
					View.VISIBLE);
			convertView.findViewById(R.id.errorImage).setVisibility(View.GONE);
			convertView.findViewById(R.id.playImage).setVisibility(View.GONE);
			break;
		case "error":
			convertView.findViewById(R.id.format).setVisibility(View.GONE);
			convertView.findViewById(R.id.ivFormatBackground).setVisibility(
					View.INVISIBLE);
			convertView.findViewById(R.id.errorImage)
					.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.loading).setVisibility(View.GONE);
			convertView.findViewById(R.id.playImage).setVisibility(View.GONE);
			break;
		// Only the format, loading and play views are set here, so the badge background and error
		// icon keep whatever state the reused row last had.
		case "mastering":
			convertView.findViewById(R.id.format).setVisibility(View.GONE);
			convertView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.playImage).setVisibility(View.GONE);
			break;
		}
		// Return the completed view to render on screen
		return convertView;
	}
}
