/*
 * Checks parsing and dialog behaviour without any network. item() builds one server entry whose
 * status, timestamp and byte size vary. The first test reads such entries, sorts several of them
 * and writes edits back through toJson. The second shows a MessageDialog on a bare activity,
 * relabels it and clicks its buttons.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.api.MessageDialog;

/** MasterItem's reading of the server's master items, and MessageDialog's buttons. */
public class MasterRulesTest extends AppTest {
    /**
     * The info object carries rmsout but no loudness, and there is no meta object, so the tests
     * can see what each of those falls back to.
     */
    static JSONObject item(String status, int timestamp, double size) throws JSONException {
        JSONObject info = new JSONObject().put("user_dir", "/files/u1/7").put("filename", "a.wav").put("factor", "1.0")
                .put("threshold", "-1.0").put("rmsout", "-9.5").put("compensation", "0.0");
        JSONObject master = new JSONObject().put("ID", 7).put("name", "a").put("format", "hd").put("info", info)
                .put("files", new JSONObject().put("original", "/files/o.wav").put("mastered", "/files/m.wav"))
                .put("preview", new JSONObject().put("original", "/p/o.wav").put("mastered", "/p/m.wav"))
                .put("EQ", new JSONObject().put("hi", 1.5).put("mid", 0).put("low", -2));
        return new JSONObject().put("master", master).put("editable", false).put("date", "2024-01-02")
                .put("post_status", status).put("timestamp", timestamp).put("size", size)
                .put("link", "https://x/l").put("error", "The file was silent.");
    }

    @Test
    public void masterItemReadsStatusSizeAndDefaultsAndWritesEditsBack() throws Exception {
        MasterItem publish = new MasterItem(context(), item("publish", 30, 1536000));
        // Size is scaled by 1024 per unit and shown with two decimals: 1536000 / 1024 / 1024 =
        // 1.4648… gives 1.46 MB, 1024 gives 1.00 KB, and 512 stays 512.00 bytes.
        assertEquals("1.46 MB", publish.size);
        assertEquals("Download", publish.statusText);
        assertEquals("/files/m.wav", publish.masteredUrl);
        assertEquals("https://x/l", publish.link);
        // Preview paths are relative and get the app_url string put in front of them.
        assertEquals(context().getString(R.string.app_url) + "/p/m.wav", publish.master.previewLinks.getMasteredUrl());
        assertEquals("loudness falls back to rmsout", -9.5, publish.master.info.loudness, 0);
        // With no meta object, the metadata fields default to empty strings.
        assertEquals("", publish.master.metadata.artist);

        MasterItem error = new MasterItem(context(), item("error", 10, 512));
        assertEquals("512.00 bytes", error.size);
        assertEquals("Error", error.statusText);
        assertEquals("The file was silent.", error.errorText);
        // An error item keeps the server's error text; it and a mastering item leave masteredUrl
        // empty, and a mastering item shows its raw status as text.
        assertEquals("", error.masteredUrl);
        MasterItem mastering = new MasterItem(context(), item("mastering", 20, 1024));
        assertEquals("1.00 KB", mastering.size);
        assertEquals("mastering", mastering.statusText);
        assertEquals("", mastering.masteredUrl);
        assertEquals("Preview", new MasterItem(context(), item("pending", 0, 1)).statusText);
        try {
            // A private item whose files object lacks mastered must throw JSONException, so the
            // finished statuses require the mastered path.
            new MasterItem(context(), item("private", 1, 1).put("master", item("private", 1, 1).getJSONObject("master").put("files", new JSONObject())));
            fail("a finished master needs its mastered file");
        } catch (JSONException expected) {
        }

        List<MasterItem> list = new ArrayList<>(List.of(error, publish, mastering));
        // Sorting puts the largest timestamp first: 30, 20, 10.
        Collections.sort(list);
        assertEquals("newest first", List.of(publish, mastering, error), list);
        // Built with this constructor, the item has no timestamp, and it sorts after the dated
        // items.
        MasterItem undated = new MasterItem("u", "", "mp3", "", "", "", "", "pending", "", false, "", "{}");
        list = new ArrayList<>(List.of(error, undated, publish));
        Collections.sort(list);
        assertEquals("an item without a timestamp last", List.of(publish, error, undated), list);

        // Edits to the parsed fields are written into the same JSONObject the item read
        // (assertSame): loudness goes to info, the mid band to EQ, the artist to meta, and name to
        // the top level.
        publish.master.info.loudness = -8;
        publish.master.equalizer.midBand = 3;
        publish.master.metadata.artist = "Ann";
        publish.master.name = "b";
        JSONObject json = publish.master.toJson();
        assertSame(publish.masterJson, json);
        assertEquals(-8, json.getJSONObject("info").getDouble("loudness"), 0);
        assertEquals(3, json.getJSONObject("EQ").getDouble("mid"), 0);
        assertEquals("Ann", json.getJSONObject("meta").getString("artist"));
        assertEquals("b", json.getString("name"));
    }

    static TextView shown(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // Null means the view is hidden or gone, not absent.
        return v.getVisibility() == View.VISIBLE ? v : null;
    }

    @Test
    public void messageDialogShowsOnlyLabelledButtonsAndPassesClicksToItsListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MessageDialog dialog = new MessageDialog(activity);
        // An empty label hides its button (here No), and false hides the close button.
        dialog.showGenericDialog("Title", "Body", "Yes", "", "Maybe", false);
        assertTrue(dialog.isShowing());
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Body", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        assertNull(shown(dialog, R.id.bNo));
        assertEquals("Maybe", shown(dialog, R.id.bMaybe).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.ibClose).getVisibility());
        shown(dialog, R.id.bYes).performClick(); // no listener yet: ignored

        List<String> clicks = new ArrayList<>();
        // The listener is a public field read at click time, so setting it after the dialog is
        // shown still catches the later clicks.
        dialog.listener = new MessageDialog.DialogListener() {
            public void onYesClick(Dialog d, View v) { clicks.add("yes " + (d == dialog) + " " + (v.getId() == R.id.bYes)); }
            public void onNoClick(Dialog d, View v) { clicks.add("no"); }
            public void onMaybeClick(Dialog d, View v) { clicks.add("maybe"); }
        };
        shown(dialog, R.id.bYes).performClick();
        shown(dialog, R.id.bMaybe).performClick();
        assertEquals(List.of("yes true true", "maybe"), clicks);
        // Yes and Maybe leave the dialog open; closing it is the listener's job.
        assertTrue("buttons leave closing to the listener", dialog.isShowing());

        // shown again: the new labels only, and the close button closes
        dialog.showGenericDialog("Again", "Body", "", "No", "", true);
        // Showing the dialog again sets visibility from the new labels, so Yes and Maybe, visible
        // before, are now hidden.
        assertNull(shown(dialog, R.id.bYes));
        assertNull(shown(dialog, R.id.bMaybe));
        shown(dialog, R.id.bNo).performClick();
        assertEquals("no", clicks.get(2));
        dialog.findViewById(R.id.ibClose).performClick();
        assertFalse(dialog.isShowing());

        MessageDialog wait = new MessageDialog(activity);
        // An empty message falls back to the wait text, and false makes the dialog not cancelable.
        wait.showProcessingDialog("", false);
        assertEquals("Please wait…", wait.messageView.getText().toString());
        assertFalse(org.robolectric.Shadows.shadowOf(wait).isCancelable());
    }
}
