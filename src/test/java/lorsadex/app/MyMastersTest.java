/*
 * Drives the MyMasters activity under Robolectric against the test server from AppTest, checking
 * the list of masters, the dialog a row opens (download, edit or preview, erase), the empty notice
 * and the screen's polling. open builds and sets up the activity into the shared field screen,
 * which tap and button then read, so open must run first in each test and again after every
 * re-sign-in. tap waits for the named row before clicking it. button answers null for a hidden
 * dialog button, so a null result asserts that the button is hidden.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;

import app.handlers.ApiUtils;
import app.net.HttpPostClient;

public class MyMastersTest extends AppTest {
    /**
     * Set by open; tap and button work on whichever screen was opened last.
     */
    MyMasters screen;

    /**
     * setup() runs create, start and resume, so the list fetch has begun when this returns.
     */
    MyMasters open() {
        screen = Robolectric.buildActivity(MyMasters.class).setup().get();
        return screen;
    }

    void tap(String name) {
        // A one-element array so the lambda can write the found position; -1 means not found yet.
        int[] pos = {-1};
        waitUntil("a row of " + name, () -> {
            for (int i = 0; i < screen.listView.getCount(); i++) {
                // The loop does not stop at a match, so if two rows share a name the last one is
                // clicked.
                if (((MasterItem) screen.listView.getItemAtPosition(i)).name.equals(name)) pos[0] = i;
            }
            return pos[0] >= 0;
        });
        shadowOf(screen.listView).performItemClick(pos[0]);
    }

    View button(int id) {
        View b = screen.downloadDialog.findViewById(id);
        // A button that exists but is not VISIBLE counts as absent, so callers can assertNull on
        // it.
        return b.getVisibility() == View.VISIBLE ? b : null;
    }

    @Test
    public void listsThenDownloadsAFinishedMasterAndEditsAPendingOne() throws Exception {
        signedIn("ann");
        int done = master("ann", "done.mp3", "private");
        int draft = master("ann", "draft.mp3", "pending");
        // The write permission is granted before the screen opens, so the download request can be
        // queued.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // A finished master's row reads "Download" and a pending one's reads "Preview"; waiting
        // for all four texts means both rows have loaded.
        waitUntil("both rows", () -> texts(screen.listView).containsAll(java.util.List.of("done", "Download", "draft", "Preview")));

        tap("done");
        assertTrue(screen.downloadDialog.isShowing());
        button(R.id.bDownload).performClick();
        waitForText(screen, "Download started");
        assertFalse(screen.downloadDialog.isShowing());
        DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0); // the first id
        // The request URI is the app_url string followed by the stored "mastered" file path of
        // that master.
        assertEquals(screen.getString(R.string.app_url) + held(done).getJSONObject("master").getJSONObject("files").getString("mastered"),
                shadowOf(request).getUri().toString());
        // The file is saved under the uploaded name with the suffix "_TrackPolish.m4a", e.g.
        // done.mp3 becomes done.mp3_TrackPolish.m4a.
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/done.mp3_TrackPolish.m4a"));

        tap("draft");
        // button returns null here because the dialog hides Download for a pending master.
        assertNull("a pending master has nothing to download", button(R.id.bDownload));
        assertEquals("Preview", ((TextView) button(R.id.bEdit)).getText().toString());
        button(R.id.bEdit).performClick();
        Intent preview = waitForStarted(screen);
        assertEquals(Preview.class.getName(), preview.getComponent().getClassName());
        assertEquals(draft, new JSONObject(preview.getStringExtra("master")).getInt("ID"));
        // Opening Preview also finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void eraseShowsTheServersRefusalOrRemovesTheRowUntilTheEmptyNotice() throws Exception {
        signedIn("eve");
        open();
        // eve has no masters, so the first open shows only the empty notice.
        waitForText(screen, "You have no masters yet.");

        signedIn("fay");
        int kept = master("fay", "kept.mp3", "pending");
        int lost = master("fay", "lost.mp3", "pending");
        open();
        tap("lost");
        // erased elsewhere meanwhile
        new HttpPostClient().post(ApiUtils.getUrl("delete", context()), new JSONObject().put("ID", lost), ApiUtils.getToken(context()));
        // The erase reaches the server after the row was deleted there, so the server's refusal
        // comes back as the message.
        button(R.id.bErase).performClick();
        waitForText(screen, "This master does not exist.");
        assertFalse(screen.downloadDialog.isShowing());
        // On a refusal the dialog closes but the row stays in the list.
        assertTrue(texts(screen.listView).contains("lost"));
        settle();

        // Tasks are tracked before the next open so that waitForTasks can wait for that open's
        // fetch.
        java.util.concurrent.ThreadPoolExecutor tasks = trackTasks();
        open();
        waitForTasks(tasks); // the fetch has replaced the cached rows before one is tapped
        tap("kept");
        button(R.id.bErase).performClick();
        waitForText(screen, "The master has been deleted.");
        // fay is the second user signed in during this test, hence key 2.
        assertNull(server.users.get(2).masters.get(kept));
        assertFalse(texts(screen.listView).contains("kept"));
        // With the last row gone, the empty notice shows in the window.
        assertTrue(texts(screen.getWindow().getDecorView()).contains("You have no masters yet."));
        settle();

        open(); // the cached list held "kept"
        waitForText(screen, "You have no masters yet.");
        assertEquals(0, screen.listView.getCount());
    }

    @Test
    public void aReplyWithoutAccountDataStillLists() throws Exception {
        // gus gets a reply whose master_data is an empty object, served on the master/get path for
        // this test only.
        signedIn("gus");
        server.server.createContext("/wp-json/master/get/", ex -> {
            byte[] reply = "{\"status\":true,\"master_data\":{}}".getBytes();
            // The content length is fixed to the reply's byte count before the body is written.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        try {
            open();
            waitForText(screen, "You have no masters yet.");
        } finally {
            // Removed in finally so that the path is cleared even if the wait fails.
            server.server.removeContext("/wp-json/master/get/");
        }
    }

    @Test
    public void closingTheScreenEndsItsPolls() throws Exception {
        signedIn("hal");
        master("hal", "busy.mp3", "mastering");
        // Background replies are held until runAll, so a poll that fires later would stay queued
        // and be visible to hasQueuedTasks.
        PausedExecutorService replies = heldTasks();
        ActivityController<MyMasters> controller = Robolectric.buildActivity(MyMasters.class).setup();
        screen = controller.get();
        replies.runAll();
        waitUntil("the row mastering", () -> texts(screen.listView).contains("mastering"));   // the next poll is due in 15 s
        controller.pause().stop().destroy();
        // Sleeps past the 15 s poll interval, so any poll still scheduled after destroy would have
        // queued a task by now.
        Thread.sleep(16000);
        assertFalse("a poll ran after the screen closed", replies.hasQueuedTasks());
    }

    @Test
    public void aPublishedMasterTakingARowShowsItsFormat() throws Exception {
        signedIn("ida");
        master("ida", "draft.mp3", "pending");
        int song = master("ida", "song.mp3", "private");
        // Sharing song makes it published before the screen opens.
        new HttpPostClient().post(ApiUtils.getUrl("share", context()), new JSONObject().put("master", new JSONObject().put("ID", song)), ApiUtils.getToken(context()));
        open();
        tap("draft");
        button(R.id.bErase).performClick();
        // After draft is erased, song takes the first and only child row.
        waitUntil("song in the first row", () -> screen.listView.getChildCount() == 1
                && ((TextView) screen.listView.getChildAt(0).findViewById(R.id.name)).getText().toString().equals("song"));
        View row = screen.listView.getChildAt(0);
        // That row shows a format label and no play image.
        assertEquals(View.VISIBLE, row.findViewById(R.id.format).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.playImage).getVisibility());
    }
}
