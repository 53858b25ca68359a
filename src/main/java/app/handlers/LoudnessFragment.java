/*
 * Shows a seek bar and a text label for a loudness value derived from the bar's position, inside a
 * host activity that must be a Preview. onAttach casts the host to Preview, and onCreateView
 * inflates the themed layout, caps the bar at 40, restores the stored progress and wires a
 * listener. Each progress change tells the preview to show its update icon, copies the bar
 * position into progress, and recomputes and displays loudness.
 */
package app.handlers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import lorsadex.app.Preview;
import lorsadex.app.R;

public class LoudnessFragment extends Fragment {

    public Preview preview;
    public SeekBar seekBar;
    /**
     * Bar position from 0 to 40; onCreateView reads it to restore the bar, so a value assigned
     * before the view is created becomes the starting position.
     */
    public int progress;
    public TextView tvLoudness;
    public double loudness;
    /**
     * The fragment is not attached yet at construction, so getActivity() returns null here;
     * onAttach assigns the real host.
     */
    public LoudnessFragment() {
        this.preview = (Preview) getActivity();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            preview = (Preview) activity;
        } catch (ClassCastException castException) {
            throw new ClassCastException(
                    activity.toString() + " Not MainActivity class instance");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Use this to return your custom view for this Fragment
        Context context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater localInflater = inflater.cloneInContext(context);
        View v = localInflater.inflate(R.layout.fragment_loudness_4, container, false);
        seekBar = v.findViewById(R.id.seekBar2);
        tvLoudness = v.findViewById(R.id.tvLoudness);
        seekBar.setMax(40);
        seekBar.setProgress(progress);
        // Maps position to loudness: 0 gives (0 - 110) / 10 = -11.0 and 40 gives -7.0, so the
        // label runs from -11.0 to -7.0 in steps of 0.1.
        loudness = (progress - 110.0) / 10.0;
        tvLoudness.setText("" + loudness);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                LoudnessFragment.this.seekBar.setMax(40);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                preview.showUpdateIcon();
                LoudnessFragment.this.progress = LoudnessFragment.this.seekBar.getProgress();
                log(LoudnessFragment.this, "New value is: "
                        + LoudnessFragment.this.progress);
                loudness = (LoudnessFragment.this.progress - 110.0) / 10.0;
                LoudnessFragment.this.tvLoudness.setText("" + loudness);
                log(LoudnessFragment.this, "New Loudness is: "
                        + loudness);
            }
        });
        return v;
    }

    public static void log(LoudnessFragment fragment, String msg) {
        Log.d("MyApp", "Loudness Fragment######" + msg);
    }


}
