/*
 * Swipe-enabled list adapter for MasterItem rows that also builds its list from server JSON.
 * updateMasters can save the raw JSON to shared preferences; it then clears the list on null, or
 * appends one item per JSON entry while counting items still in mastering. getView binds a row's
 * texts and attaches erase, download, edit and share buttons that pass the row's item to the
 * MastersFragment reached through the MasterActions field. It also registers left and right drag
 * panels and chooses which views show for each post status. Sharing an item that is not published
 * asks for confirmation first, unless the main activity already records acceptance.
 */
package app.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.ArraySwipeAdapter;

import java.util.ArrayList;

import app.api.MessageDialog;
import lorsadex.app.MasterItem;
import lorsadex.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MasterSwipeAdapter extends ArraySwipeAdapter<MasterItem> {

    public Context context;
    public SwipeLayout swipeLayout;
    public ArrayList<MasterItem> masters = new ArrayList<>();
    /**
     * Number of items with status "mastering" in the latest non-null updateMasters call; it is
     * reset to zero at the start of each such call.
     */
    public int masteringCount = 0;
    /**
     * Set to true when any loaded item is mastering; nothing in this class sets it back to false.
     */
    public boolean hasMastering = false;
    /**
     * Counts the updateMasters calls that receive a non-null payload.
     */
    public int refreshCount = 0;
    /**
     * Must be assigned before any row button is tapped, because each click handler calls
     * getMastersFragment() on it.
     */
    public MasterActions fragment;

    public MasterSwipeAdapter(Context context, ArrayList<MasterItem> masters) {
        super(context, 0, masters);
        this.masters = masters;
        this.context = context;
    }

    /**
     * Returns the same list object it fills. Example: with save true and an object holding three
     * entries, one of them mastering, the JSON string is stored under master_data, three items are
     * appended, masteringCount ends at 1 and refreshCount grows by 1.
     */
    public ArrayList<MasterItem> updateMasters(JSONObject master_data,
                                               boolean save) throws JSONException {
        if (save) {
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "user_data", Context.MODE_PRIVATE).edit();
            if (master_data == null) {
                // A null payload is stored as an empty string rather than removing the key.
                editor.putString("master_data", "");
            } else {
                editor.putString("master_data", master_data.toString());
            }
            editor.apply();
        }
        if (master_data == null) {
            masters.clear();
        } else {
            refreshCount++;
            masteringCount = 0;
            // Entries are read in the order names() gives the keys. An empty object never calls
            // names(), whose result would be null, because length() is 0 and the loop does not
            // run.
            for (int i = 0; i < master_data.length(); i++) {
                JSONObject master = master_data.getJSONObject(master_data
                        .names().getString(i));
                MasterItem newItem = new MasterItem(context, master);
                if (newItem.postStatus.equals("mastering")) {
                    masteringCount++;
                    hasMastering = true;
                }
                // New items go after any already in the list. Only a null payload empties it, so
                // loading the same data twice without a null call in between repeats the rows.
                masters.add(newItem);
            }
        }
        return masters;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final MasterItem item = (MasterItem) getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.listview_my_masters_swipe, parent, false);
        }
        // Lookup view for data population
        TextView tvName = convertView.findViewById(R.id.name);
        TextView tvDate = convertView.findViewById(R.id.date);
        TextView tvFormat = convertView.findViewById(R.id.format);
        TextView tvSize = convertView.findViewById(R.id.size);
        TextView tvAction = convertView.findViewById(R.id.action);
        ImageButton erase = convertView.findViewById(R.id.erase);
        // Listeners are replaced on every bind, so a recycled row acts on the item it currently
        // shows, captured as the final local item.
        erase.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                fragment.getMastersFragment().deleteMaster(null, item);
            }
        });

        ImageButton download = convertView.findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.getMastersFragment().prepareDownload(null, item);
            }
        });

        ImageButton edit = convertView.findViewById(R.id.edit);
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.getMastersFragment().openPreview(null, item);
            }
        });

        ImageButton share = convertView.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MastersFragment mastersFragment = fragment.getMastersFragment();
                ApiUtils.log("Sharemaster", "called");
                // Published items are shared by their link at once. Any other item goes through
                // shareMaster, behind a confirmation dialog until the main activity's
                // shareAccepted flag is true.
                if (item.postStatus.equals("publish")) {
                    mastersFragment.shareUrl(item.link);
                } else if (!mastersFragment.mainActivity.shareAccepted) {
                    // Ask for confirmation before sharing
                    Context dialogContext = mastersFragment.themedContext;
                    String title = mastersFragment.requireContext().getString(R.string.share_title);
                    String message = mastersFragment.requireContext().getString(R.string.share_message);
                    String accept = mastersFragment.requireContext().getString(R.string.accept);
                    String dismiss = mastersFragment.requireContext().getString(R.string.dismiss);
                    MessageDialog dialog = new MessageDialog(dialogContext);
                    // A full dialog needs a title, a message and at least one button label. If any
                    // of those is empty, a processing dialog showing only the message is used
                    // instead.
                    if (title.length() > 0 && message.length() > 0 && (accept.length() > 0 || dismiss.length() > 0)) {
                        dialog.showGenericDialog(title, message, accept, dismiss, "", true);
                    } else {
                        dialog.showProcessingDialog(message, true);
                    }
                    // The listener is attached after the dialog is shown; its yes button dismisses
                    // the dialog and calls shareMaster for this item.
                    dialog.listener = new ShareDialogButtonListener(mastersFragment, item);
                } else {
                    mastersFragment.shareMaster(item);
                }
            }
        });

        // The field keeps only the layout of the most recently bound row.
        swipeLayout = convertView.findViewById(R.id.swipeLayout);

        // left swipe
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, convertView
                .findViewById(R.id.bottom_wrapper_left));

        // right swipe
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right,
                convertView.findViewById(R.id.bottom_wrapper_right));

        // Every swipe callback here is empty, and a new listener object is added on each bind.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onClose(SwipeLayout swipeLayout) {
            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {

            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {

            }

            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {

            }

            @Override
            public void onUpdate(SwipeLayout swipeLayout, int i, int i2) {

            }
        });

        // Populate the data into the template view using the data object
        tvName.setText(item.name);
        tvDate.setText(item.date);
        // The format text comes from the item's nested master object, while the other texts are
        // the item's own fields.
        tvFormat.setText(item.master.format);
        tvSize.setText(item.size);
        tvAction.setText(item.statusText);
        // Besides the list adapter's cases, this switch also controls the download, share and edit
        // buttons. Only published or private items offer share and download, and edit appears only
        // when the item is editable. Pending rows set no edit visibility, so a recycled row keeps
        // the previous setting.
        switch (item.postStatus) {
            case "pending":
                convertView.findViewById(R.id.ivFormatBackground).setVisibility(
                        View.VISIBLE);
                convertView.findViewById(R.id.format).setVisibility(View.GONE);
                convertView.findViewById(R.id.errorImage).setVisibility(View.GONE);
                convertView.findViewById(R.id.loading).setVisibility(View.GONE);
                convertView.findViewById(R.id.playImage)
                        .setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.download).setVisibility(View.GONE);
                convertView.findViewById(R.id.share).setVisibility(View.GONE);
                break;
            case "publish":
            case "private":
                convertView.findViewById(R.id.share).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.format).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.loading).setVisibility(View.GONE);
                convertView.findViewById(R.id.ivFormatBackground).setVisibility(
                        View.VISIBLE);
                convertView.findViewById(R.id.errorImage).setVisibility(View.GONE);
                convertView.findViewById(R.id.playImage).setVisibility(View.GONE);
                convertView.findViewById(R.id.download).setVisibility(View.VISIBLE);

                if (!item.editable) {
                    convertView.findViewById(R.id.edit).setVisibility(View.GONE);
                } else {
                    convertView.findViewById(R.id.edit).setVisibility(View.VISIBLE);
                }

                break;
            case "error":
                convertView.findViewById(R.id.format).setVisibility(View.GONE);
                convertView.findViewById(R.id.ivFormatBackground).setVisibility(
                        View.INVISIBLE);
                convertView.findViewById(R.id.errorImage)
                        .setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.loading).setVisibility(View.GONE);
                convertView.findViewById(R.id.playImage).setVisibility(View.GONE);
                convertView.findViewById(R.id.download).setVisibility(View.GONE);
                convertView.findViewById(R.id.share).setVisibility(View.GONE);
                convertView.findViewById(R.id.edit).setVisibility(View.GONE);
                break;
            // Mastering rows leave the format background and error icon as the recycled row had
            // them.
            case "mastering":
                convertView.findViewById(R.id.format).setVisibility(View.GONE);
                convertView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.playImage).setVisibility(View.GONE);
                convertView.findViewById(R.id.download).setVisibility(View.GONE);
                convertView.findViewById(R.id.share).setVisibility(View.GONE);
                convertView.findViewById(R.id.edit).setVisibility(View.GONE);
                break;
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Must match the swipeLayout id looked up in getView, so the swipe library finds each row's
     * swipe container.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipeLayout;
    }

    /**
     * Gives the row buttons access to the MastersFragment that performs delete, download, preview
     * and share.
     */
    public interface MasterActions {
        // The fragment that handles the item actions
        MastersFragment getMastersFragment();
    }
}
