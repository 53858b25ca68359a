/*
 * Drives the Upload tab inside Main. openMain signs in, grants file reading and keeps the activity
 * controller, and pick answers the upload button's chooser with a file or a cancel. The tests
 * check what the server records, such as the byte count of the stored master, and what the tab
 * shows once a track is sent. They also check that Preview opens on the new master with its
 * measured loudness, and that a stream of unknown size is sent whole. Further tests cover the
 * picker opening after permission is granted, a cancelled or rejected pick sending nothing, and a
 * reply that arrives after Main is paused.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import app.handlers.UploadFragment;

/** The Upload tab sends a picked track, shows its percentage and opens Preview on the new master. */
public class UploadTest extends AppTest {
    /**
     * Kept so a test can pause Main while a reply is still on its way.
     */
    ActivityController<Main> controller;
    Main main;
    UploadFragment upload;

    /** Main on its Upload tab, signed in, with the permission to read files. */
    void openMain() throws Exception {
        signedIn("ann");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // homeFragment is the UploadFragment whose views and tasks the tests inspect.
        upload = main.homeFragment;
    }

    /** Taps the upload button and answers the picker with the file (or a cancel when null). */
    void pick(String name, byte[] data) throws Exception {
        upload.ibUpload.performClick();
        Intent picker = shadowOf(main).getNextStartedActivity();
        // The upload button starts a chooser, whose result is then answered directly below.
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        if (data == null) {
            shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null);
            return;
        }
        // The bytes are written to a real file in the cache directory and handed over as a file
        // Uri, as a picker would.
        File file = new File(context().getCacheDir(), name);
        Files.write(file.toPath(), data);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The masters the server keeps for its user 1, the signed-in user.
     */
    Map<Integer, JSONObject> masters() {
        return server.users.get(1).masters;
    }

    @Test
    public void pickedTrackIsUploadedWithItsPercentageAndPreviewOpensOnTheMaster() throws Exception {
        openMain();
        byte[] track = wav(-20);
        pick("song.wav", track);
        // Waiting for Preview to start means the upload and the preview reply have both finished
        // before the UI is checked.
        Intent next = waitForStarted(main);
        // the "tap" hint stays faded once the fade's 300 ms have passed
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        Animation fade = upload.tvTap.getAnimation();
        Transformation drawn = new Transformation();
        // getTransformation returns false once the animation has ended, and an alpha of 0 means
        // the hint is hidden.
        assertTrue("\"Tap to upload\" shows again", fade != null
                && !fade.getTransformation(AnimationUtils.currentAnimationTimeMillis(), drawn) && drawn.getAlpha() == 0f);

        assertEquals("100%", upload.tvPercentage.getText().toString());
        assertEquals(100, upload.progressBar.progress);
        assertEquals(View.GONE, upload.tvMastering.getVisibility());
        assertEquals(false, main.uploadHidden);
        JSONObject item = masters().values().iterator().next();
        // The server's recorded size equals the byte count, so the whole file was sent.
        assertEquals(track.length, item.getInt("size"));
        assertEquals(Preview.class.getName(), next.getComponent().getClassName());

        // Gives every media source a 60 000 ms duration and no preparation delay, so Preview's
        // player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Preview preview = Robolectric.buildActivity(Preview.class, next).setup().get();
        assertEquals(item.getJSONObject("master").getInt("ID"), preview.masterItem.id);
        assertEquals("song", preview.masterItem.name);
        // the server measured the track at -20 dBFS, below the slider's range: shown as is, bar at its start
        assertEquals("-20.0", preview.loudnessFragment.tvLoudness.getText().toString());
        // Loudness below the slider's range puts the bar at position 0 instead of a negative
        // value.
        assertEquals(0, preview.loudnessFragment.seekBar.getProgress());
    }

    @Test
    public void trackFromAStreamOfUnknownSizeIsUploadedWhole() throws Exception {
        openMain();
        byte[] track = wav(-20);
        Uri uri = Uri.parse("content://media.example/audio/song.wav");
        // a streamed source, which reports no bytes available before it is read
        shadowOf(main.getContentResolver()).registerInputStream(uri, new java.io.FilterInputStream(new java.io.ByteArrayInputStream(track)) {
            @Override
            public int available() {
                return 0;
            }
        });
        upload.ibUpload.performClick();
        // Answers the picker with the content Uri, whose stream reports 0 bytes available.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(Preview.class.getName(), waitForStarted(main).getComponent().getClassName());
        // Even though available() reported 0, all the bytes arrive.
        assertEquals(track.length, masters().values().iterator().next().getInt("size"));
    }

    @Test
    public void pickerOpensOnceReadingIsAllowed() throws Exception {
        signedIn("ann");
        // No permission is granted here, so the upload button first asks for it.
        main = Robolectric.buildActivity(Main.class).setup().get();
        main.homeFragment.ibUpload.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Delivers the permission result by hand; after idling, the picker opens with
        // ACTION_GET_CONTENT.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelledPickSendsNothingAndARejectedFileShowsTheServersMessage() throws Exception {
        openMain();
        // After a cancel, the upload button stays visible and the uploading text stays hidden.
        pick(null, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, upload.ibUpload.getVisibility());
        assertEquals(View.GONE, upload.tvUploading.getVisibility());

        pick("notes.txt", "not audio".getBytes());
        // The server rejects a non-audio file, and its message is shown. No master is stored and
        // Preview does not open.
        waitForText(main, "Please upload an audio file (wav, mp3, m4a, aac, flac, ogg, aif, aiff).");
        assertTrue(masters().isEmpty());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void previewReplyAfterMainWasLeftKeepsTheDataButOpensNothing() throws Exception {
        openMain();
        pick("song.wav", wav(-20));
        // Pauses Main after the pick, so the preview reply arrives while Main is no longer in
        // front.
        controller.pause();
        waitUntil("the preview reply", () -> upload.previewTask != null
                && upload.previewTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(View.GONE, upload.tvMastering.getVisibility());
        // The reply still stores the user id "1" and the server keeps the master, yet no screen is
        // started.
        assertEquals("1", context().getSharedPreferences("user_data", 0).getString("user_id", ""));
        assertEquals(1, masters().size());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
