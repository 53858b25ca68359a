/*
 * Exercises Main's masters tab against the test server. Rows come from the fetched list, and a
 * mastering row is polled until it becomes a download. Tapping a row opens a dialog whose buttons
 * follow the status (download, delete, preview), share publishes first and then offers the link,
 * and replies that arrive after the screen has gone are dropped. openTab must run before row,
 * action and tap, because they read the fields it sets.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MastersTabTest extends AppTest {
    /**
     * These fields are set by openTab and shared by the helpers. The controller is kept so tests
     * can pause, resume or destroy the activity.
     */
    ActivityController<Main> controller;
    Main main;
    ListView list;

    void openTab() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        main.findViewById(R.id.nav_my_masters).performClick();
        // The fragment's view exists only once the tab click has been processed, so the list is
        // looked up after this holds.
        waitUntil("the masters tab", () -> main.mastersFragment.getView() != null);
        list = main.mastersFragment.getView().findViewById(R.id.list);
    }

    /** The screens here are not closed, so a poll left pending must not reach the next test. */
    @After
    public void stopPolling() {
        // main is null if a test failed before openTab.
        if (main != null) main.mastersFragment.timer.cancel();
    }

    /** The row showing the master of that name, once the fetched list holds it, scrolled into view. */
    View row(String name) {
        // A one-element array lets the lambda hand back the row it found, since locals it captures
        // must be effectively final.
        View[] found = new View[1];
        waitUntil("a row of " + name, () -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (!((MasterItem) list.getItemAtPosition(i)).name.equals(name)) continue;
                list.setSelection(i);
                // setSelection scrolls the match into view. The child index is the position minus
                // the first visible one: position 12 with 10 first visible is child 2. Until
                // layout catches up this child may be null or a different row, so the wait also
                // checks the shown name.
                found[0] = list.getChildAt(i - list.getFirstVisiblePosition());
            }
            return found[0] != null && ((TextView) found[0].findViewById(R.id.name)).getText().toString().equals(name);
        });
        return found[0];
    }

    String action(String name) {
        return ((TextView) row(name).findViewById(R.id.action)).getText().toString();
    }

    Dialog tap(String name) {
        // Turns the row's child index back into an adapter position for performItemClick, then
        // idles so the dialog is showing before it is read.
        shadowOf(list).performItemClick(list.indexOfChild(row(name)) + list.getFirstVisiblePosition());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // When the tap opens nothing, this returns whichever dialog was shown before; the busy
        // case relies on that.
        return ShadowDialog.getLatestDialog();
    }

    static TextView button(Dialog dialog, int id) {
        TextView b = dialog.findViewById(id);
        return b.getVisibility() == View.VISIBLE ? b : null;
    }

    @Test
    public void listPollsWhileMasteringAndDownloadsAFinishedMaster() throws Exception {
        signedIn("ann");
        master("ann", "ready.mp3", "private");
        master("ann", "fresh.mp3", "mastering");
        // Storage is granted up front so Download starts at once; the next test covers the request
        // path.
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openTab();
        assertEquals("mastering", action("fresh"));
        waitForText(main, "Your master is being processed.");
        // the server finishes it by the next poll, 15 s later
        waitUntil("the poll to show fresh finished", () -> action("fresh").equals("Download"));
        waitForText(main, "Your master is ready.");

        Dialog dialog = tap("ready");
        assertEquals("Download", button(dialog, R.id.bYes).getText().toString());
        assertEquals("Delete", button(dialog, R.id.bNo).getText().toString());
        // A finished master offers Download and Delete, but no Maybe button.
        assertNull("a finished master is no longer editable", button(dialog, R.id.bMaybe));
        button(dialog, R.id.bYes).performClick();
        waitForText(main, "Download started");
        assertFalse(dialog.isShowing());
        DownloadManager dm = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // downloadIds holds the DownloadManager id of each enqueued request. The URI is app_url
        // plus the server's mastered path, and the file is named after the master with
        // _LorsaDex.m4a appended.
        DownloadManager.Request request = shadowOf(dm).getRequest(main.mastersFragment.downloadIds.get(0));
        assertEquals(main.getString(R.string.app_url) + held(100).getJSONObject("master").getJSONObject("files").getString("mastered"),
                shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/ready_LorsaDex.m4a"));
    }

    @Test
    public void downloadAskedForStorageStartsOnceItIsAllowed() throws Exception {
        signedIn("cat");
        master("cat", "ready.mp3", "private");
        openTab();
        button(tap("ready"), R.id.bYes).performClick();
        // Without the storage permission, Download requests WRITE_EXTERNAL_STORAGE instead.
        // Feeding the grant back through onRequestPermissionsResult, with the same request code,
        // lets the pending download start.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf((android.app.Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForText(main, "Download started");
        assertEquals(1, shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void tapDialogFollowsTheStatusAndEraseAsksTheServer() throws Exception {
        signedIn("bob");
        int done = master("bob", "done.mp3", "private");
        int draft = master("bob", "draft.mp3", "pending");
        master("bob", "busy.mp3", "mastering");
        openTab();

        Dialog before = ShadowDialog.getLatestDialog();
        // Tapping a mastering row shows no dialog, so the latest dialog is still the one from
        // before.
        assertSame("a master still mastering opens nothing", before, tap("busy"));

        Dialog dialog = tap("draft");
        // A pending master hides Download, and its Preview button starts Preview with the master's
        // JSON in the master extra, then closes the dialog.
        assertNull("a pending master has nothing to download", button(dialog, R.id.bYes));
        assertEquals("Preview", button(dialog, R.id.bMaybe).getText().toString());
        button(dialog, R.id.bMaybe).performClick();
        Intent preview = waitForStarted(main);
        assertEquals(Preview.class.getName(), preview.getComponent().getClassName());
        assertEquals(draft, new JSONObject(preview.getStringExtra("master")).getInt("ID"));
        assertFalse(dialog.isShowing());

        dialog = tap("done");
        // bNo is Delete: the server drops the master, so held returns null, the dialog closes and
        // the row disappears.
        button(dialog, R.id.bNo).performClick();
        waitForText(main, "Master Erased");
        assertNull(held(done));
        assertFalse(dialog.isShowing());
        waitUntil("the erased row gone", () -> !texts(list).contains("done"));

        // erased elsewhere meanwhile: the server's message, and the row stays
        new app.net.HttpPostClient().post(app.handlers.ApiUtils.getUrl("delete", context()),
                new JSONObject().put("ID", draft), app.handlers.ApiUtils.getToken(context()));
        // The draft was deleted straight on the server, so the tab still lists it. The failed
        // delete shows the server's message, closes the dialog and keeps the row.
        dialog = tap("draft");
        button(dialog, R.id.bNo).performClick();
        waitForText(main, "This master does not exist.");
        assertFalse(dialog.isShowing());
        assertTrue(texts(list).contains("draft"));
    }

    @Test
    public void shareAsksFirstThenOffersTheServersLink() throws Exception {
        signedIn("cy");
        int id = master("cy", "song.mp3", "private");
        openTab();

        // The first share asks before publishing; declining with bNo closes the dialog and the
        // master stays private.
        row("song").findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Share master"));
        button(dialog, R.id.bNo).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("private", held(id).getString("post_status"));

        row("song").findViewById(R.id.share).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Accept", button(dialog, R.id.bYes).getText().toString());
        // Accepting publishes the master and opens a chooser whose wrapped intent carries the
        // server's link as EXTRA_TEXT.
        button(dialog, R.id.bYes).performClick();
        Intent chooser = waitForStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(held(id).getString("link"), link);
        assertEquals("publish", held(id).getString("post_status"));

        // a published master shares its link at once, without asking again
        java.util.concurrent.ThreadPoolExecutor tasks = trackTasks();
        openTab();
        waitForTasks(tasks); // the fetch has replaced the cached rows before one is tapped
        Dialog last = ShadowDialog.getLatestDialog();
        row("song").findViewById(R.id.share).performClick();
        // No new dialog appeared: a published master goes straight to the chooser, with the same
        // link.
        assertSame(last, ShadowDialog.getLatestDialog());
        Intent again = waitForStarted(main);
        assertEquals(link, ((Intent) again.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aReplyAfterTheScreenClosedIsDropped() throws Exception {
        signedIn("dan");
        master("dan", "busy.mp3", "mastering");
        // The paused executor keeps the replies queued until runAll, so the fetch can be answered
        // after the activity is destroyed.
        PausedExecutorService replies = heldTasks();
        openTab();
        controller.pause().stop().destroy();
        replies.runAll();   // the tab's fetch answers only now
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The late reply must leave the destroyed fragment detached.
        assertFalse(main.mastersFragment.isAdded());
    }

    @Test
    public void pauseAndResumeKeepOnePollGoing() throws Exception {
        signedIn("dan");
        master("dan", "busy.mp3", "mastering");
        PausedExecutorService replies = heldTasks();
        openTab();
        replies.runAll();
        waitForText(main, "Your master is being processed.");   // and the next poll is due in 15 s
        // Pausing and resuming must replace the pending poll rather than add a second one.
        controller.pause().resume();
        replies.runAll();   // the resumed tab's fetch finds it finished
        waitUntil("busy finished", () -> action("busy").equals("Download"));
        // Sleeping past the 15-second interval would let a poll scheduled before the pause queue a
        // task, so none may be queued.
        Thread.sleep(16000);
        assertFalse("a poll from before the pause still ran", replies.hasQueuedTasks());
    }

    @Test
    public void anErroredMasterTakingARowShowsOnlyItsError() throws Exception {
        signedIn("eve");
        int bad = master("eve", "bad.mp3", "pending");
        master("eve", "draft.mp3", "pending");
        // Turns bad into an errored entry with the oldest timestamp. Once draft is erased the list
        // is redrawn, and bad's row must show only the error image, with play and edit gone.
        held(bad).put("post_status", "error").put("error", "The file was silent.").put("timestamp", 1);
        openTab();
        button(tap("draft"), R.id.bNo).performClick();
        waitForText(main, "Master Erased");
        waitUntil("the erased row gone", () -> !texts(list).contains("draft"));
        View row = row("bad");
        assertEquals(View.VISIBLE, row.findViewById(R.id.errorImage).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.playImage).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.edit).getVisibility());
    }
}
