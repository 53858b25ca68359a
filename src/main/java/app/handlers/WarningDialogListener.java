package app.handlers;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import lorsadex.app.Order;
import lorsadex.app.R;
import lorsadex.app.Subscription;
import lorsadex.app.Upgrade;

import app.api.MessageDialog;

/**
 * Buttons of Upgrade's on-hold subscription warning: pay opens Order for the subscription's order,
 * view opens Subscription, dismiss closes the dialog.
 */
public class WarningDialogListener implements MessageDialog.DialogListener {
    public Upgrade upgrade;

    public WarningDialogListener(Upgrade upgrade) {
        this.upgrade = upgrade;
    }

    @Override
    public void onYesClick(Dialog dialog, View view) {
        Intent intent = new Intent(upgrade, Order.class);
        // Order reads "order_id" as a String.
        intent.putExtra("order_id", String.valueOf(upgrade.userSubscription.orderId));
        dialog.dismiss();
        upgrade.startActivity(intent);
        upgrade.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onMaybeClick(Dialog dialog, View view) {
        dialog.dismiss();
        Intent intent = new Intent(upgrade, Subscription.class);
        upgrade.startActivity(intent);
    }

    @Override
    public void onNoClick(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
