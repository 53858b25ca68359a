/*
 * Handles the share confirmation dialog: yes dismisses it and shares the captured item through the
 * fragment, no only dismisses it, and the middle button does nothing.
 */
package app.handlers;

import android.app.Dialog;
import android.view.View;

import app.api.MessageDialog;
import lorsadex.app.MasterItem;

public class ShareDialogButtonListener implements MessageDialog.DialogListener {

    public final MastersFragment fragment;
    public final MasterItem master;

    public ShareDialogButtonListener(MastersFragment fragment, MasterItem master) {
        this.fragment = fragment;
        this.master = master;
    }

    @Override
    public void onYesClick(Dialog dialog, View view) {
        dialog.dismiss();
        this.fragment.shareMaster(this.master);
    }

    @Override
    public void onMaybeClick(Dialog dialog, View view) {
    }

    @Override
    public void onNoClick(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
