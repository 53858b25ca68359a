package app.handlers;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import lorsadex.app.Preview;
import lorsadex.app.R;

/**
 * Toggles the volume of two audio players (original and mastered) for user preview.
 * Switches between the two tracks by adjusting their volume levels and updates the UI accordingly.
 */
public class PreviewVolumeToggle implements Runnable {
    /** Reference to the Preview activity. */
    public final Preview preview;

    /**
     * Constructs a new PreviewVolumeToggle for the given Preview activity.
     *
     * @param preview The Preview activity instance.
     */
    public PreviewVolumeToggle(Preview preview) {
        this.preview = preview;
    }

    /**
     * Alternates the volume of the original and mastered audio players when triggered.
     * Updates the power button icon to reflect the current state.
     * Handles IllegalStateException if the media players are not ready.
     */
    @Override
    public void run() {
        try {
            if (preview.audibleTrack == 0) {
                preview.audibleTrack = 1;
                preview.originalPlayer.setVolume(0.0f, 0.0f);
                preview.masteredPlayer.setVolume(0.8f, 0.8f);
                preview.powerButton.setImageDrawable(preview.getResources().getDrawable(R.drawable.on));
                preview.firstTick = false;
            } else {
                preview.audibleTrack = 0;
                preview.masteredPlayer.setVolume(0.0f, 0.0f);
                preview.originalPlayer.setVolume(0.8f, 0.8f);
                preview.powerButton.setImageDrawable(preview.getResources().getDrawable(R.drawable.off));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
