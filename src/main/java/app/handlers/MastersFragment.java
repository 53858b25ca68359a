/*
 * Lists the user's masters in a swipe ListView, first from the master_data JSON cached in
 * preferences and then from the server's get reply, sorting them each time. Tapping a finished
 * item opens a dialog whose actions download the file through DownloadManager, open Preview or
 * post a delete. While any item is still being mastered, fetchMasters reschedules itself on a
 * single Timer every 15 seconds. onPause cancels that poll and unregisters the download-complete
 * receiver that onResume registers, and onDestroy stops the Timer. Because downloads need storage
 * permission, prepareDownload keeps the chosen item and dialog in fields for startDownload to read
 * after the permission reply.
 */
package app.handlers;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import lorsadex.app.AnalyticsApplication;
import lorsadex.app.Main;
import lorsadex.app.MasterItem;
import lorsadex.app.Preview;
import lorsadex.app.R;

import app.api.JsonPostTask;
import app.api.JsonRequestTask;
import app.api.MessageDialog;
import app.api.UserSubscription;
import app.logging.AppLog;
import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;

public class MastersFragment extends Fragment {

    public Main mainActivity;

    public Context themedContext;
    public Activity activity;
    public View rootView;
    public ArrayList<Long> downloadIds;
    public UserSubscription subscription;
    public Dialog dialog;
    public MasterSwipeAdapter adapter;
    public ListView listView;
    /**
     * One Timer serves the fragment's whole lifetime and is cancelled at destroy. Each poll
     * schedules a single one-shot task, so polling continues only while responses keep reporting
     * mastering items.
     */
    public final Timer timer = new Timer();
    /** The poll scheduled next; a pause cancels it and onResume's fetch polls again. */
    public TimerTask repeatedTask;

    public ArrayList<MasterItem> masters;

    public String masterData;

    public MasterItem master;

    // INITIALIZE CONSTRUCTOR
    public MastersFragment() {
        // Both lists are created here so they exist before onCreateView builds the adapter and
        // before any download is enqueued.
        downloadIds = new ArrayList<>();
        masters = new ArrayList<>();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Needs Main for its resumed and previewOpened fields; a host of any other type fails
            // at attach.
            mainActivity = (Main) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " Not MainActivity class instance");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        activity = getActivity();
        themedContext = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        LayoutInflater themedInflater = inflater.cloneInContext(themedContext);
        rootView = themedInflater.inflate(R.layout.fragment_masters_swipe, container, false);

        AnalyticsApplication app = (AnalyticsApplication) activity.getApplication();
        Tracker mTracker = app.getTracker();
        mTracker.set("&cd", getResources().getString(R.string.title_activity_my_masters));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        // The cached master_data lets the list render before the network reply. When the cache is
        // empty, the list starts empty and subscription stays unset until fetchMasters succeeds.
        SharedPreferences prefs = themedContext.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        masterData = prefs.getString("master_data", "");

        final TextView emptyView = rootView.findViewById(R.id.tvEmpty);
        adapter = new MasterSwipeAdapter(themedContext, masters);

        if (!masterData.isEmpty()) {
            try {
                subscription = new UserSubscription(null, themedContext);

                JSONObject masterDataJson = new JSONObject(masterData);
                // updateMasters gets false here and true in fetchMasters. The list it returns
                // replaces masters and is sorted by MasterItem's own ordering.
                masters = adapter.updateMasters(masterDataJson, false);
                Collections.sort(masters);
            } catch (JSONException e) {
                AppLog.logException(e, e);
            }
        }

        adapter.fragment = new MasterSwipeAdapter.MasterActions() {
            @Override
            public MastersFragment getMastersFragment() {
                return MastersFragment.this;
            }
        };

        listView = rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long con) {

                // The item comes from the adapter field, not from the AdapterView parameter that
                // shadows its name.
                final MasterItem item = (MasterItem) MastersFragment.this.adapter.getItem(pos);

                // Sets the download extension: an hd master is saved as wav and any other format
                // is kept, so a master with format "mp3" downloads as .mp3.
                if(item.master.format.equals("hd")) {
                    item.format = "wav";
                } else {
                    item.format = item.master.format;
                }

                // Taps on items still being mastered do nothing. Every other status shares the
                // listener below, whatever labels the dialog shows: onYesClick downloads,
                // onMaybeClick opens Preview and onNoClick posts a delete.
                if(!item.postStatus.equals("mastering")) {

                    final MessageDialog messageDialog = new MessageDialog(themedContext);

                    switch(item.postStatus) {

                        case "pending":
                            // A pending master gets an empty string where the download label goes,
                            // plus the erase and preview labels.
                            messageDialog.showGenericDialog(
                                    themedContext.getResources().getString(R.string.choose),
                                    themedContext.getResources().getString(R.string.download_message),
                                    "",
                                    themedContext.getResources().getString(R.string.erase),
                                    themedContext.getResources().getString(R.string.title_activity_preview),
                                    true
                            );
                            break;

                        case "private":
                        case "publish":
                           // Only editable masters get the edit label; otherwise an empty string
                           // takes its place.
                           if(item.editable) {
                               messageDialog.showGenericDialog(
                                       themedContext.getResources().getString(R.string.choose),
                                       themedContext.getResources().getString(R.string.download_message),
                                       themedContext.getResources().getString(R.string.download),
                                       themedContext.getResources().getString(R.string.erase),
                                       themedContext.getResources().getString(R.string.edit),
                                       true
                               );
                           } else {
                               messageDialog.showGenericDialog(
                                       themedContext.getResources().getString(R.string.choose),
                                       themedContext.getResources().getString(R.string.download_message),
                                       themedContext.getResources().getString(R.string.download),
                                       themedContext.getResources().getString(R.string.erase),
                                       "",
                                       true
                               );
                           }
                           break;

                        case "error":
                            // An errored master shows its errorText as the message, with download,
                            // erase and retry labels.
                            messageDialog.showGenericDialog(
                                    themedContext.getResources().getString(R.string.error),
                                    item.errorText,
                                    themedContext.getResources().getString(R.string.download),
                                    themedContext.getResources().getString(R.string.erase),
                                    themedContext.getResources().getString(R.string.retry),
                                    true
                            );
                            break;

                    }

                    messageDialog.listener = new MessageDialog.DialogListener() {
                        @Override
                        public void onYesClick(Dialog d, View v) {
                            prepareDownload(d,item);
                        }

                        @Override
                        public void onMaybeClick(Dialog d, View v) {
                            openPreview(d,item);
                        }

                        @Override
                        public void onNoClick(Dialog d, View v) {
                            deleteMaster(d, item);
                        }
                    };

                }

            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume, so the two calls must stay paired. Cancelling
        // the pending poll stops the 15-second chain until onResume fetches again.
        themedContext.unregisterReceiver(downloadReceiver);
        if (repeatedTask != null) repeatedTask.cancel();
    }

    @Override
    public void onDestroy() {
        // Stops the Timer thread. A cancelled Timer rejects new schedules, and fetchMasters only
        // schedules from replies that arrive while the fragment is resumed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Request code 3 is the one prepareDownload uses. On a grant, startDownload runs with the
        // master and dialog stored before the request; a denial only shows a red message bar.
        if(requestCode == 3) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startDownload();
            } else {
                MessageBar.Builder builder = MessageBar.builder();
                builder.setActivity(activity);
                builder.text = getResources().getString(R.string.need_permissions);
                builder.duration = Snackbar.LENGTH_SHORT;
                builder.red().show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ApiUtils.log("FRAGMENT MASTERS", "ON RESUME");

        // Registered here and removed in onPause, so completion notices are handled only while the
        // screen is in front; a download that finishes while paused shows no bar.
        themedContext.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

         /* GET USER DATA AND MASTERS */
        fetchMasters(true);
    }

    public void startDownload() {

        // Reads the item saved by prepareDownload. An empty masteredUrl shows an error bar, closes
        // the action dialog and enqueues nothing.
        if(master.masteredUrl.length() == 0) {
            MessageBar.Builder builder = MessageBar.builder();
            builder.setActivity(activity);
            builder.text = "URL Doesn't Exist.";
            builder.duration = Snackbar.LENGTH_LONG;
            builder.red().show();

            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            return;
        }

        // NullPointerException and IllegalStateException, which DownloadManager raises when the
        // public Music folder cannot be used, are recorded to Crashlytics and shown as a generic
        // error; in that case the dialog stays open.
        try {
            // The full address is the app_url resource followed by the master's relative
            // masteredUrl.
            Uri downloadUri = Uri.parse(getResources().getString(R.string.app_url) + master.masteredUrl);
            DownloadManager downloadManager = (DownloadManager) themedContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            request.setDescription("Download from LorsaDex").setTitle(master.name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.allowScanningByMediaScanner();
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            // Saved under Music as title + "_LorsaDex." + format, for example an hd master
            // titled "Song" becomes "Song_LorsaDex.wav".
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, master.master.name + "_LorsaDex." + master.format);

            // The enqueue id is kept so downloadReceiver can tell this fragment's downloads from
            // any others that complete.
            Long id = downloadManager.enqueue(request);
            downloadIds.add(id);

            MessageBar.Builder builder = MessageBar.builder();
            builder.setActivity(activity);
            builder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
            builder.text = getResources().getString(R.string.download_started);
            builder.duration = Snackbar.LENGTH_SHORT;
            builder.build().show();

            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

        } catch(NullPointerException | IllegalStateException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            MessageBar.Builder builder = MessageBar.builder();
            builder.setActivity(activity);
            builder.text = getResources().getString(R.string.something_went_wrong);
            builder.duration = Snackbar.LENGTH_LONG;
            builder.red().show();
        }

    }

    /**
     * Broadcast Receiver
     */
    public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ApiUtils.log("Masters", "Broadcast Received");
            // DOWNLOAD_COMPLETE is broadcast for every download on the device. The intent's id, or
            // -1 when it is absent, is compared with each stored id, and only a match shows the
            // completed bar.
            long broadcastId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            for(Iterator<Long> it = downloadIds.iterator(); it.hasNext(); ) {

                Long downloadId = it.next();

                if (downloadId.equals(broadcastId)) {
                    ApiUtils.log("Masters", "ChocoBar Shown");
                    MessageBar.Builder builder = MessageBar.builder();
                    builder.setActivity(activity);
                    builder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                    builder.setMessage(getResources().getString(R.string.download_completed));
                    builder.duration = Snackbar.LENGTH_SHORT;
                    builder.build().show();
                }

            }
        }
    };

    /**
     * The item and dialog are stored in fields because, when permission is missing, the download
     * continues later in onRequestPermissionsResult, which has no other way to reach them.
     */
    public void prepareDownload(Dialog d, MasterItem item) {

        this.master = item;
        this.dialog = d;

        // CHECK PERMISSIONS
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            startDownload();
        }

    }

    public void openPreview(Dialog d, MasterItem item) {
        // Sets Main's previewOpened flag, then starts Preview with the master's JSON string,
        // closing the action dialog first if it is still showing.
        mainActivity.previewOpened = true;
        Intent intent = new Intent(themedContext, Preview.class);
        intent.putExtra("master", item.masterJsonString);

        if(d != null && d.isShowing()) {
            d.dismiss();
        }

        startActivity(intent);
    }

    public void deleteMaster(Dialog d, MasterItem item) {
        try {
            // Posts the item's full master JSON to the delete endpoint. The dialog stays open
            // until MasterDeleteListener handles the reply; a JSON parse failure is only logged.
            JSONObject json = new JSONObject(item.masterJsonString);
            JsonPostTask postTask = new JsonPostTask(ApiUtils.getUrl("delete", themedContext), json, ApiUtils.getToken(themedContext), null);
            postTask.callback = new MasterDeleteListener(this, item, d);
            postTask.execute();
        } catch (JSONException e) {
            AppLog.logException(e, e);
        }
    }

    /**
     * Handles the delete reply for the item and dialog captured at request time. On success it
     * removes the row through runOnUiThread and shows a confirmation bar. Whether or not the
     * delete succeeded, it then closes the dialog.
     */
    public static class MasterDeleteListener implements JsonPostTask.PostCallback {

        private final MastersFragment fragment;
        private final MasterItem master;
        private final Dialog dialog;

        public MasterDeleteListener(MastersFragment fragment, MasterItem master, Dialog dialog) {
            this.fragment = fragment;
            this.master = master;
            this.dialog = dialog;
        }

        @Override
        public void onResponse(JSONObject response) throws JSONException {
            boolean result = ResponseChecker.checkResponse(response, fragment.themedContext, fragment.activity);

            if (result) {
                fragment.activity.runOnUiThread(new RemoveMasterRunnable(this));

                MessageBar.Builder builder = MessageBar.builder();
                builder.setActivity(fragment.activity);
                builder.setBackgroundColor(fragment.getResources().getColor(R.color.colorPrimary_80));
                builder.text = "Master Erased";
                builder.duration = Snackbar.LENGTH_SHORT;
                builder.build().show();

            }

            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        private static class RemoveMasterRunnable implements Runnable {
            private final MasterDeleteListener listener;

            public RemoveMasterRunnable(MasterDeleteListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                // Runs on the UI thread and removes from the adapter the same MasterItem object
                // that was tapped.
                listener.fragment.adapter.remove(listener.master);
            }
        }
    }


    /**
     * reset is true when called from onResume and clears the adapter's mastering counters. The
     * Timer passes false, so refreshCount carries over between polls, and the processing bar
     * appears only while refreshCount is below 2.
     */
    public void fetchMasters(final boolean reset) {
        ApiUtils.log("GETMASTERS: ", String.valueOf(reset));

        if(reset && adapter != null) {
            adapter.hasMastering = false;
            adapter.masteringCount = 0;
            adapter.refreshCount = 0;
        }

        JsonRequestTask jsonTask = new JsonRequestTask(ApiUtils.getUrl("get", themedContext), "", ApiUtils.getToken(themedContext), null);

        jsonTask.callback = new JsonRequestTask.GetCallback() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                boolean result = ResponseChecker.checkResponse(response, themedContext, activity);

                // A reply that arrives while the screen is paused or gone is dropped; onResume
                // fetches again.
                if(result && isResumed()) {
                    if (response.has("master_data")) {

                        // user_data and its user_subscription are read without checks, so a reply
                        // that carries master_data must also carry them or this throws
                        // JSONException.
                        JSONObject userData = response.getJSONObject("user_data");
                        subscription = new UserSubscription(userData.getJSONObject("user_subscription"), themedContext);

                        // A master_data value that is not a JSON object is passed to updateMasters
                        // as null.
                        JSONObject data = response.has("master_data") && response.get("master_data") instanceof JSONObject ? response.getJSONObject("master_data") : null;

                        // The old items are cleared before the list is rebuilt, and setting the
                        // adapter again makes the ListView draw from the new data.
                        masters.clear();
                        masters = adapter.updateMasters(data, true);
                        Collections.sort(masters);
                        listView.setAdapter(adapter);

                        // A masteringCount above zero means items are still processing, so another
                        // poll is scheduled. Otherwise, if hasMastering is set and Main is
                        // resumed, the processed bar is shown. For example, one item still
                        // mastering gives a count of 1 and a new fetch 15000 ms later.
                        if (adapter.masteringCount > 0 ) {

                            if(adapter.refreshCount < 2 ) {

                                MessageBar.Builder builder = MessageBar.builder();
                                builder.setActivity(activity);
                                builder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                builder.setMessage(getResources().getString(R.string.master_processing));
                                builder.duration = Snackbar.LENGTH_SHORT;
                                builder.build().show();
                            }

                            // The task runs on the Timer's own thread, so the next fetchMasters
                            // call starts off the UI thread. A poll still pending is replaced, so
                            // only one chain runs.
                            if (repeatedTask != null) repeatedTask.cancel();
                            repeatedTask = new TimerTask() {
                                @Override
                                public void run() {
                                    fetchMasters(false);
                                }
                            };

                            timer.schedule(repeatedTask, 15000);

                        } else if(adapter.hasMastering && mainActivity.resumed){

                            MessageBar.Builder builder = MessageBar.builder();
                            builder.setActivity(activity);
                            builder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                            builder.setMessage(getResources().getString(R.string.master_processed));
                            builder.duration = Snackbar.LENGTH_SHORT;
                            builder.build().show();
                        }
                    }

                }
            }

        };

        jsonTask.execute();
    }

    /**
     * Opens the system chooser to send the URL as plain text.
     */
    public void shareUrl(String URL) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
        sendIntent.putExtra(Intent.EXTRA_TEXT, URL);
        startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_link)));
    }

    /**
     * Puts the master's current JSON into the item's json under the master key and posts it to the
     * share endpoint. On a checked reply, the returned URL goes to shareUrl; a JSON failure is
     * only logged.
     */
    public void shareMaster(MasterItem item) {
        try {
            String url = ApiUtils.getUrl("share", themedContext);

            item.json.put("master", item.master.toJson());

            JsonPostTask postTask = new JsonPostTask(url, item.json, ApiUtils.getToken(themedContext), null);
            postTask.callback = new JsonPostTask.PostCallback() {
                @Override
                public void onResponse(JSONObject response) throws JSONException {

                    boolean result = ResponseChecker.checkResponse(response, themedContext, activity);

                    if (result) {
                        shareUrl(response.getString("URL"));
                    }
                }
            };

            postTask.execute();
        } catch(JSONException e) {
            AppLog.logException(e, e);
        }


    }

}
