/*
 * Handles the server reply to a preview request. On a valid response it parses "master" into
 * Preview.masterItem, shows the rounded level and loads the original and mastered preview URLs
 * into the two players. It then resets Preview's playback flags and button icons. On a rejected
 * response it dismisses the buffering dialog if it is showing and shows a red error bar.
 */
package lorsadex.app;

import com.google.android.material.snackbar.Snackbar;

import app.api.JsonPostTask;
import app.handlers.ResponseChecker;
import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewInfoCallback implements JsonPostTask.PostCallback {
    public final Preview preview;

    public PreviewInfoCallback(Preview preview) {
        this.preview = preview;
    }

    @Override
    public void onResponse(JSONObject result) throws JSONException {
        if (ResponseChecker.checkResponse(result, this.preview.context, this.preview.activity)) {
            this.preview.masterItem = new MasterItem.Master(this.preview.context, result.getJSONObject("master"));

            this.preview.bufferingDialog.messageView.setText(this.preview.getResources().getString(R.string.buffering));

            // Show the loudness rounded to 1 decimal
            double loudness = this.preview.masterItem.info.rmsOut;
            // The value shown is rmsOut, not info.loudness; e.g. -14.26 × 10 = -142.6, Math.round
            // gives -143, and dividing by 10 shows -14.3.
            double scale = Math.pow(10.0, 1);
            double roundedLoudness = Math.round(loudness * scale) / scale;

            this.preview.loudnessFragment.tvLoudness.setText("" + roundedLoudness);
            this.preview.loudnessFragment.loudness = roundedLoudness;

            this.preview.firstTick = true;

            // masterItem must be assigned before this call, since both preview URLs are built from
            // its previewLinks.
            this.preview.prepareTracks(this.preview.masterItem.previewLinks.getOriginalUrl(), this.preview.masterItem.previewLinks.getMasteredUrl(), this.preview.originalPlayer, this.preview.masteredPlayer);

            this.preview.audibleTrack = 0;
            this.preview.upToDate = true;
            this.preview.sendFab.setImageDrawable(this.preview.getResources().getDrawable(R.drawable.send));
            this.preview.powerButton.setImageDrawable(this.preview.getResources().getDrawable(R.drawable.off));
        } else {
            if (this.preview.bufferingDialog.isShowing()) {
                this.preview.bufferingDialog.dismiss();
            }
            MessageBar.Builder builder = MessageBar.builder();
            builder.setActivity(this.preview.activity);
            builder.text = this.preview.getResources().getString(R.string.something_went_wrong);
            builder.duration = Snackbar.LENGTH_LONG;
            builder.red().show();
        }
    }
}
