/*
 * Shows three circular dials that edit the low, mid and high bands of the equalizer held by the
 * host activity's masterItem. onCreateView inflates the themed layout and binds the views, and
 * onActivityCreated then loads each band into its text, icon and dial and attaches the listeners,
 * so the views must exist before it runs. Every dial move writes straight into the shared
 * equalizer and asks the host to show its update icon. When a drag ends while unlocked is false,
 * that band goes back to 0.0 and an upgrade dialog offers to open the Upgrade screen.
 */
package lorsadex.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.MessageDialog;

public class EqualizerFragment extends Fragment {
    // Activity reference
    public Preview preview;

    public CircularSeekBar lowSeekBar;
    public CircularSeekBar midSeekBar;
    public CircularSeekBar highSeekBar;

    public ImageView lowIcon;
    public ImageView midIcon;
    public ImageView highIcon;

    public TextView lowText;
    public TextView midText;
    public TextView highText;

    /**
     * Last band value written by a dial, in the range -10.0 to 10.0 that the 0..200 progress maps
     * to.
     */
    public double lowValue;
    public double midValue;
    public double highValue;

    /**
     * While false, finishing a drag on any dial resets that band to 0.0 and shows the upgrade
     * dialog.
     */
    public boolean unlocked = false;
    /**
     * Themed wrapper built in onCreateView; showUpgradeDialog reads its strings and builds its
     * dialog from it, so that method needs the view to have been created first.
     */
    public Context context;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        // The host must be a Preview; any other activity fails here at attach time with a
        // ClassCastException that names it.
        try {
            this.preview = (Preview) c;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(c.toString() + " Not MainActivity class instance");
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Each band is shown three ways: as text, as an icon rotation of 15 degrees per unit, and
        // as dial progress at ten steps per unit offset by 100; for example 2.5 gives text "2.5",
        // rotation (int) 37.5 = 37 and progress 125.
        double low = this.preview.masterItem.equalizer.lowBand;
        this.lowText.setText(String.valueOf(low));
        this.lowIcon.setRotation((int) (low * 15));
        this.lowSeekBar.setProgress((int) Math.round(low * 10) + 100);

        double mid = this.preview.masterItem.equalizer.midBand;
        this.midText.setText(String.valueOf(mid));
        this.midIcon.setRotation((int) (mid * 15));
        this.midSeekBar.setProgress((int) Math.round(mid * 10) + 100);

        double high = this.preview.masterItem.equalizer.highBand;
        this.highText.setText(String.valueOf(high));
        this.highIcon.setRotation((int) (high * 15));
        this.highSeekBar.setProgress((int) Math.round(high * 10) + 100);

        // All three dials share the 0..200 range that onProgressChanged maps back to -10.0..10.0.
        this.highSeekBar.setMax(200);
        this.midSeekBar.setMax(200);
        this.lowSeekBar.setMax(200);

        // The listeners are attached only after the initial setProgress calls, so loading the
        // saved bands does not reach these handlers or call showUpdateIcon.
        lowSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                if(!unlocked) {
                    // Dragging still writes the band through onProgressChanged; on release, a
                    // locked user gets the dialog and the band, text and icon go back to 0.0.
                    showUpgradeDialog();

                    lowValue = 0.0;
                    preview.masterItem.equalizer.lowBand = lowValue;
                    lowText.setText("0.0");
                    lowIcon.setRotation(0);
                }
            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int i, boolean b) {
                // Progress 0..200 becomes -10.0..10.0 in steps of 0.1; for example 73 gives -27
                // and then -2.7, shown as "-2.7" with a rotation of (int) -40.5 = -40.
                int progress = i - 100;
                lowValue = progress / 10d;
                preview.masterItem.equalizer.lowBand = lowValue;
                lowText.setText("" + lowValue);
                lowIcon.setRotation((int) (lowValue * 15));
                preview.showUpdateIcon();
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }
        });

        midSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                if(!unlocked) {
                    showUpgradeDialog();

                    midValue = 0.0;
                    preview.masterItem.equalizer.midBand = midValue;
                    midText.setText("0.0");
                    midIcon.setRotation(0);
                }
            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int i, boolean b) {
                int progress = i - 100;
                midValue = progress / 10d;
                preview.masterItem.equalizer.midBand = midValue;
                midText.setText("" + midValue);
                midIcon.setRotation((int) (midValue * 15));
                preview.showUpdateIcon();
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }
        });

        highSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(CircularSeekBar circularSeekBar) {
                if(!unlocked) {
                    showUpgradeDialog();

                    preview.masterItem.equalizer.highBand = 0.0;
                    highValue = 0.0;
                    highText.setText("0.0");
                    highIcon.setRotation(0);
                }
            }

            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, int i, boolean b) {
                int progress = i - 100;
                highValue = progress / 10d;
                preview.masterItem.equalizer.highBand = highValue;
                highText.setText("" + highValue);
                highIcon.setRotation((int) (highValue * 15));
                preview.showUpdateIcon();
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {

            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater localInflater = inflater.cloneInContext(context);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = localInflater.inflate(R.layout.fragment_eq_new, container, false);

        preview = ((Preview) getActivity());

        highText = (TextView) view.findViewById(R.id.tvHi);
        midText = (TextView) view.findViewById(R.id.tvMid);
        lowText = (TextView) view.findViewById(R.id.tvLow);

        lowIcon = (ImageView) view.findViewById(R.id.ivLow);
        midIcon = (ImageView) view.findViewById(R.id.ivMid);
        highIcon = (ImageView) view.findViewById(R.id.ivHi);

        lowSeekBar = (CircularSeekBar) view.findViewById(R.id.eqLow);
        midSeekBar = (CircularSeekBar) view.findViewById(R.id.eqMid);
        highSeekBar = (CircularSeekBar) view.findViewById(R.id.eqHi);

        return view;
    }

    public void showUpgradeDialog() {
        String title = context.getResources().getString(R.string.upgrade_title);
        String message = context.getResources().getString(R.string.upgrade_message);
        String yes = context.getResources().getString(R.string.upgrade);
        String no = context.getResources().getString(R.string.dismiss);

        MessageDialog upgradeDialog = new MessageDialog(context);

        // The generic dialog needs a title, a message and at least one button label, with the
        // third label left empty; otherwise only the message is shown through the processing
        // dialog.
        if(title.length() > 0 && message.length() > 0 && (yes.length() > 0 || no.length() > 0)) {
            upgradeDialog.showGenericDialog(title, message, yes, no, "", true);
        }
        else {
            upgradeDialog.showProcessingDialog(message, true);
        }

        // The listener is set after the dialog is shown. onYesClick opens Upgrade with a fade and
        // finishes the host activity, onNoClick only dismisses, and onMaybeClick does nothing.
        upgradeDialog.listener = new MessageDialog.DialogListener() {
            @Override
            public void onYesClick(Dialog dialog, View v) {
                Intent intent = new Intent(getActivity(), Upgrade.class);

                dialog.dismiss();
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                getActivity().finish();
            }

            @Override
            public void onNoClick(Dialog dialog, View v) {
                dialog.dismiss();
            }

            @Override
            public void onMaybeClick(Dialog dialog, View v) {

            }
        };
    }
}
