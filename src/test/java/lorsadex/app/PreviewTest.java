/*
 * Tests Preview through its players, loudness, tags, equalizer and send dialog, against the test
 * server. master signs ann in and uploads a track, filling token. open sets the players' media
 * info and opens Preview, keeping controller for teardown and preview for the checks. playing and
 * item read back the players' state and the server's stored master. Robolectric's
 * ShadowMediaPlayer stands in for playback: a track lasts 215400 ms, and a preparation delay of -1
 * leaves a test to prepare each player by hand. heldTasks freezes background work so tests can
 * order a reply against a tap or a teardown.
 */
package lorsadex.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.soundcloud.android.crop.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import app.api.FileUploadTask;
import app.handlers.ApiUtils;
import app.handlers.LoudnessFragment;
import app.net.HttpPostClient;

/** Preview's playback, edits, and save or order; the loudness and EQ mappings. */
public class PreviewTest extends AppTest {
    /**
     * Kept so tests can pause, stop and destroy the activity themselves.
     */
    ActivityController<Preview> controller;
    Preview preview;
    /**
     * Set by master and reused to post updates as ann.
     */
    String token;

    /** Signs ann in and uploads a track of that level through the app's FileUploadTask; the reply's master. */
    JSONObject master(double dbfs) throws Exception {
        token = signedIn("ann").getString("token");
        FileUploadTask upload = new FileUploadTask(ApiUtils.getUrl("upload", context()),
                new ByteArrayInputStream(wav(dbfs)), token, "song.wav");
        upload.callback = new FileUploadTask.UploadCallback() {
            public void onResult(JSONObject result) {
            }

            public void onProgress(Integer... values) {
            }
        };
        // doInBackground runs on this thread, so the stored master is returned directly.
        return upload.doInBackground().getJSONObject("master");
    }

    /** Opens Preview as Main does; the players take preparationDelay ms to prepare (-1: until told). */
    void open(JSONObject master, int preparationDelay) {
        // 215400 ms is the 215.4 s duration that the seek checks use.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(215400, preparationDelay));
        Intent intent = new Intent(context(), Preview.class).putExtra("master", master.toString());
        preview = (controller = Robolectric.buildActivity(Preview.class, intent).setup()).get();
    }

    void playing() {
        waitUntil("both players playing", () -> preview.originalPlayer.isPlaying() && preview.masteredPlayer.isPlaying());
    }

    JSONObject item() {
        // Only ann is signed in, so user 1's first master is the one uploaded.
        return server.users.get(1).masters.values().iterator().next();
    }

    /** A finger down and up at the dial's right edge: a quarter turn right of the top, +6.0 dB. */
    static void turn(CircularSeekBar dial) {
        long t = SystemClock.uptimeMillis();
        // The rightmost pixel at half height.
        float x = dial.getWidth() - 1, y = dial.getHeight() / 2f;
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void playersStartTogetherOnceBothArePreparedThenPowerPlayPauseAndSeek() throws Exception {
        open(master(-20), -1);
        ShadowMediaPlayer original = shadowOf(preview.originalPlayer), mastered = shadowOf(preview.masteredPlayer);
        original.setState(ShadowMediaPlayer.State.PREPARED);
        original.invokePreparedListener();
        // Runs the main looper so the prepared callback takes effect before the check.
        shadowOf(getMainLooper()).idle();
        assertTrue("still buffering with one player ready", preview.bufferingDialog.isShowing());
        assertFalse(preview.originalPlayer.isPlaying());
        mastered.setState(ShadowMediaPlayer.State.PREPARED);
        mastered.invokePreparedListener();
        playing();
        assertFalse(preview.bufferingDialog.isShowing());

        // the original is heard first; power switches to the master and back
        assertEquals(0.8f, original.getLeftVolume(), 0);
        // The original plays at 0.8 and the master is muted; power swaps the two volumes.
        assertEquals(0f, mastered.getLeftVolume(), 0);
        preview.powerButton.performClick();
        assertEquals(0f, original.getLeftVolume(), 0);
        assertEquals(0.8f, mastered.getRightVolume(), 0);
        preview.powerButton.performClick();
        assertEquals(0.8f, original.getRightVolume(), 0);
        assertEquals(0f, mastered.getLeftVolume(), 0);

        preview.playButton.performClick();
        waitUntil("both paused", () -> !preview.originalPlayer.isPlaying() && !preview.masteredPlayer.isPlaying());
        preview.playButton.performClick();
        playing();

        // half of 215.4 s, in whole seconds, for both players
        preview.seekBar.setProgress(50);
        preview.onStopTrackingTouch(preview.seekBar);
        waitUntil("both at 107 s", () -> preview.originalPlayer.getCurrentPosition() == 107000
                && preview.masteredPlayer.getCurrentPosition() == 107000);
        // Lets the progress ticker update the label and the bar.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // 107 s is 1:47.
        assertEquals("1:47", preview.durationLabel.getText().toString());
        // 107 / 215.4 = 0.497, so the bar reads 49, not the 50 that was set.
        assertEquals(49, preview.seekBar.getProgress());
    }

    @Test
    public void loudnessTagsAndCoverArtGoOutWithTheUpdateAndThePreviewReloads() throws Exception {
        open(master(-9.5), 0);
        playing();
        LoudnessFragment loudness = preview.loudnessFragment;
        // A -9.5 dB track sits at step 15; moving to 25 shows -8.5, so ten steps move 1 dB.
        assertEquals(15, loudness.seekBar.getProgress());
        assertEquals("-9.5", loudness.tvLoudness.getText().toString());
        loudness.seekBar.setProgress(25);
        assertEquals("-8.5", loudness.tvLoudness.getText().toString());

        TagsFragment tags = preview.tagsFragment;
        tags.songTitleEdit.setText("Song");
        tags.artistEdit.setText("Band");
        tags.fabImage.performClick();
        Intent pick = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(context().getCacheDir(), "photo.jpg");
        // The picked file only needs to exist; its content is never decoded.
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        shadowOf(preview).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(preview).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(picked), crop.getData());
        Uri cropped = crop.getParcelableExtra("output");
        // The crop is asked for a square, aspect_y equal to aspect_x.
        assertEquals(1, crop.getIntExtra("aspect_y", 0) / crop.getIntExtra("aspect_x", 0));
        File art = new File(cropped.getPath());   // what the crop screen leaves: a square JPEG
        // An 8 × 8 JPEG is written into the crop's output Uri, which the shown image must then
        // match in width.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", art);
        shadowOf(preview).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("output", cropped));
        waitForText(preview, "Saved");
        assertEquals("the crop shown", 8, tags.imageView.getDrawable().getIntrinsicWidth());

        preview.playButton.performClick();
        waitUntil("paused", () -> !preview.originalPlayer.isPlaying());
        preview.sendFab.performClick();   // shows the update icon since the loudness moved
        waitUntil("the reply to the update", () -> preview.upToDate);
        JSONObject master = item().getJSONObject("master");
        // The update carries the new loudness and the tags, and the name becomes "artist - title".
        assertEquals(-8.5, master.getJSONObject("info").getDouble("loudness"), 0);
        assertEquals("Band - Song", master.getString("name"));
        JSONObject meta = master.getJSONObject("meta");
        assertEquals("Song", meta.getString("song-name"));
        assertEquals("Band", meta.getString("artist"));
        assertEquals("/files/u1/art/song.jpg", meta.getString("art"));
        // The uploaded art on the server is byte for byte the size of the crop.
        assertEquals(art.length(), Files.size(server.filesDir.resolve("u1/art/song.jpg")));
        // reloaded: the new master, its loudness shown, both tracks prepared and playing again
        assertEquals("Band - Song", preview.masterItem.name);
        assertEquals("-8.5", loudness.tvLoudness.getText().toString());
        playing();

        tags.fabImage.performClick();   // removes the art, which the next update saves
        // Step 26, -8.4 dB, so the loudness has moved and an update is due.
        loudness.seekBar.setProgress(26);
        preview.sendFab.performClick();
        waitUntil("the reply to the second update", () -> preview.upToDate);
        // With the art removed, the server stores an empty art path.
        assertEquals("", item().getJSONObject("master").getJSONObject("meta").getString("art"));
    }

    @Test
    public void equalizerWithoutAPlanSnapsBackAndOffersTheUpgrade() throws Exception {
        open(master(-20), 0);
        EqualizerFragment eq = preview.equalizerFragment;
        turn(eq.lowSeekBar);
        // Without a plan the dial snaps back to 160, the flat position, and the gain stays 0.
        assertEquals(160, eq.lowSeekBar.progress);
        assertEquals("0.0", eq.lowText.getText().toString());
        assertEquals(0f, eq.lowIcon.getRotation(), 0);
        assertEquals(0.0, preview.masterItem.equalizer.lowBand, 0);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertEquals("Upgrade your plan", ((TextView) upgrade.findViewById(R.id.tvTitle)).getText().toString());
        upgrade.findViewById(R.id.bYes).performClick();
        assertEquals(Upgrade.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        // Accepting the upgrade opens Upgrade and finishes Preview.
        assertTrue(preview.isFinishing());
    }

    @Test
    public void equalizerWithAPlanMapsSavedGainToTheDialsAndKeepsTheTurn() throws Exception {
        JSONObject master = master(-20);
        server.grantSubscription("ann", "pro", "active");
        logIn("ann");   // the plan as the login reply hands it to the app
        // The gains are saved on the server before Preview opens, so it must map stored gain onto
        // the dials.
        master.getJSONObject("EQ").put("low", 2.5).put("mid", -2.7);
        master = new JSONObject(new HttpPostClient().post(ApiUtils.getUrl("update", context()), master, token)[1])
                .getJSONObject("master");
        open(master, 0);
        EqualizerFragment eq = preview.equalizerFragment;
        // The dials unlock only after the plan has been read.
        waitUntil("the plan read", () -> eq.unlocked);
        assertEquals("2.5", eq.lowText.getText().toString());
        // The rotations match 15° per dB with the fraction dropped: 2.5 gives 37.5, shown 37; -2.7
        // gives -40.5, shown -40; 6.0 gives 90.
        assertEquals(37f, eq.lowIcon.getRotation(), 0);
        assertEquals(125, eq.lowSeekBar.progress);
        assertEquals("-2.7", eq.midText.getText().toString());
        assertEquals(-40f, eq.midIcon.getRotation(), 0);
        assertEquals(73, eq.midSeekBar.progress);

        turn(eq.highSeekBar);
        assertEquals("6.0", eq.highText.getText().toString());
        assertEquals(90f, eq.highIcon.getRotation(), 0);
        // With a plan the turn brings up no upgrade dialog; the latest dialog is still the
        // buffering one.
        assertSame(preview.bufferingDialog, ShadowDialog.getLatestDialog());
        preview.sendFab.performClick();
        waitUntil("the reply to the update", () -> preview.upToDate);
        JSONObject saved = item().getJSONObject("master").getJSONObject("EQ");
        // The high band is saved under "hi", and the other bands keep their values.
        assertEquals(6.0, saved.getDouble("hi"), 0);
        assertEquals(2.5, saved.getDouble("low"), 0);
        assertEquals(-2.7, saved.getDouble("mid"), 0);
    }

    @Test
    public void includedFormatIsSavedAndThePreviewCloses() throws Exception {
        JSONObject master = master(-20);
        // A free master means one format is marked Free in the send dialog.
        server.grantFreeMaster("ann");
        open(master, 0);
        preview.sendFab.performClick();
        waitUntil("the prices", () -> !preview.wavPriceRadio.getText().toString().equals("Free"));
        assertEquals("Free", preview.m4aPriceRadio.getText().toString());
        preview.m4aPriceRadio.performClick();
        // Picking the free format turns the button to Save.
        assertEquals("Save", preview.confirmButton.getText().toString());
        preview.confirmButton.performClick();
        waitUntil("the preview closed", preview::isFinishing);
        String kept = context().getSharedPreferences("user_data", 0).getString("master_data", "");
        // The saved master is kept under its ID in user_data.
        assertTrue(new JSONObject(kept).has(String.valueOf(master.getInt("ID"))));
        controller.pause().stop().destroy();
        // After destroy, the progress ticker is no longer posted.
        assertFalse("the ticker stopped", preview.uiHandler.hasCallbacks(preview.progressTicker));
    }

    @Test
    public void otherFormatOpensTheOrderScreenForTheMaster() throws Exception {
        JSONObject master = master(-20);
        open(master, 0);
        preview.sendFab.performClick();
        // With no free master, no price reads Free.
        waitUntil("the prices", () -> !preview.m4aPriceRadio.getText().toString().equals("Free"));
        preview.m4aRadio.performClick();
        assertEquals("Order", preview.confirmButton.getText().toString());
        // Choosing m4a shows the warning and the Order button.
        assertEquals(View.VISIBLE, preview.freeWarning.getVisibility());
        preview.wavRadio.performClick();
        // Picking wav brings up a dialog whose Back button closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.bBack).performClick();
        preview.sendFab.performClick();   // reopened: the format and both its radios are m4a again
        // On reopening, both radio groups are back on m4a.
        assertEquals(R.id.rbM4a, preview.formatGroup.getCheckedRadioButtonId());
        assertEquals(R.id.rbM4aPrice, preview.priceGroup.getCheckedRadioButtonId());
        preview.wavRadio.performClick();
        assertEquals(View.GONE, preview.freeWarning.getVisibility());
        assertEquals("Order", preview.confirmButton.getText().toString());
        preview.confirmButton.performClick();

        Intent order = waitForStarted(preview);
        assertEquals(Order.class.getName(), order.getComponent().getClassName());
        assertEquals("wav", order.getStringExtra("format"));
        assertEquals(master.getInt("ID"), order.getIntExtra("master_id", 0));
        assertEquals(server.catalogue.getJSONObject("master").getJSONObject("master-wav").getInt("variation_id"),
                order.getIntExtra("variation_id", 0));
        assertEquals("wav", item().getJSONObject("master").getString("format"));
        // Confirming stores the wav format and leaves the master pending.
        assertEquals("pending", item().getString("post_status"));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void sendTappedBeforeThePricesArriveOpensOnceTheyAreIn() throws Exception {
        JSONObject master = master(-20);
        PausedExecutorService held = heldTasks();   // holds the price requests
        open(master, 0);
        waitUntil("the catalog built", () -> preview.productCatalog != null);
        preview.sendFab.performClick();
        // Until the prices arrive, tapping send opens no new dialog.
        assertSame("no send dialog yet", preview.bufferingDialog, ShadowDialog.getLatestDialog());
        held.runAll();
        waitUntil("the prices", () -> !preview.productCatalog.products.isEmpty());
        preview.sendFab.performClick();
        // Once the prices are in, tapping again shows the dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Order", preview.confirmButton.getText().toString());
    }

    @Test
    public void goingBackStopsThePlayersBeforeTheyAreReleased() throws Exception {
        JSONObject master = master(-20);
        PausedExecutorService held = heldTasks();   // holds the player commands
        open(master, 0);
        waitUntil("both prepared", () -> !preview.bufferingDialog.isShowing());
        held.runAll();
        // EMULATE makes a player in the wrong state behave like a real one instead of ignoring the
        // call.
        shadowOf(preview.originalPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(preview.masteredPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        preview.onBackPressed();
        // Answering No in the back dialog leaves the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.bNo).performClick();
        controller.pause().stop().destroy();
        held.runAll();   // the stops queued by leaving run after the release
        // Reaching destroyed without a crash shows that the late stops were handled.
        assertTrue(preview.isDestroyed());
    }
}
