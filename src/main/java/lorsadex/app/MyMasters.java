/*
 * Shows the user's masters as a list, first from a JSON copy cached under "master_data" in the
 * "user_data" preferences and then from a server fetch run by FetchMastersTask, which replaces
 * that cache and rebuilds the list through loadMasters. When a server fetch finds any master still
 * in the "mastering" state, it schedules another fetch 15 seconds later on the shared timer, so
 * the list is polled until no item is mastering. Tapping an item copies its fields into activity
 * fields and opens one reused dialog whose buttons lead to a preview, to deletion through
 * ItemRemover, or to a DownloadManager download. If storage permission is missing,
 * onRequestPermissionsResult retries the download from those copied fields. The background tasks
 * and the UI exchange results only through shared fields, chiefly requestStatus, selectedMaster,
 * masterDataJson and hasMasterData.
 */
package lorsadex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import app.handlers.HttpServiceHandler;
import app.handlers.MasterDeleter;
import app.handlers.MasterListAdapter;
import app.logging.AppLog;
import app.ui.MessageBar;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * Activity listing the user's masters, from which they can be downloaded, edited or removed.
 */
public class MyMasters extends AppCompatActivity {

    //Global declarations
    public ListView listView;
    /**
     * Raw JSON of the master list, read from the cache in onCreate and replaced after each
     * successful fetch; an empty string means nothing was cached, and only then does a fetch show
     * the blocking please-wait dialog.
     */
    public String masterDataJson;
    public TextView emptyView;
    public Dialog downloadDialog;
    public Dialog processingDialog;
    public Context appContext;
    public Activity activity;
    public ArrayList<MasterItem> masters;
    public MasterListAdapter masterAdapter;
    /**
     * These four values are copied from the tapped item so that the permission callback can build
     * the same download after the dialog tap has ended.
     */
    public String songName;
    public String format;
    public String masteredUrl;
    public String fileBaseName;
    /**
     * Set to true when a scheduled poll fires; it is only logged.
     */
    public boolean timerActive = false;
    /**
     * Outcome of the latest fetch or delete, shared by both tasks; it is written on the background
     * thread and read in onPostExecute.
     */
    public Boolean requestStatus = false;
    /**
     * Number of items in the "mastering" state found by the last loadMasters; any value above zero
     * triggers polling or a notice.
     */
    public int processingCount = 0;
    /**
     * One timer serves the whole screen; after onDestroy cancels it, it accepts no new tasks.
     */
    public final Timer timer = new Timer();
    public JSONObject masterData = null;
    /**
     * These account values come from the user_data part of a fetch reply and are written to
     * preferences in onPostExecute.
     */
    public JSONObject userSubscription;
    public JSONObject singleMaster;
    public int lastFreeMaster;

    public boolean freeMaster;
    /**
     * Tells whether the last loaded master list had any entries; onPostExecute uses it to decide
     * whether to show the empty notice.
     */
    public boolean hasMasterData = false;

    public MasterItem selectedMaster;

    /**
     * Divides by 1024 until the value is below 1024, moving one unit up each time, and formats the
     * result with the given number of decimals in the default locale. For example, 5242880 bytes
     * with 2 decimals becomes 5120 and then 5.0, giving "5.00 MB"; 1023 stays as "1023.00 bytes".
     */
    public static String formatFileSize(double sizeBytes, int decimals) {
        String[] units = {"bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};

        double size = sizeBytes;
        int unitIndex = 0;

        while (unitIndex < units.length && !(size < 1024)) {
            size /= 1024;
            unitIndex++;
        }

        return String.format("%." + decimals + "f", size) + " " + units[unitIndex];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the screen's layout; the views looked up below must exist in it.
        setContentView(R.layout.activity_my_masters_old);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null. The NullPointerException is caught and logged, so
        // the screen still opens, only without the up arrow.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {
            AppLog.logException(e, e);
        }

        // The cast requires the app's application object to be an AnalyticsApplication.
        Tracker mTracker = ((AnalyticsApplication) getApplication()).getTracker();

        // Setting "&cd" names the screen for every later hit sent by this tracker, including the
        // screen view below.
        mTracker.set("&cd", this.getResources().getString(R.string.title_activity_my_masters));
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        /*
        * Load the cached master list*/
        SharedPreferences sharedPreferences = this.getSharedPreferences("user_data", Context.MODE_PRIVATE);

        // An empty default marks a missing cache, which the check further down and
        // FetchMastersTask both rely on.
        masterDataJson = sharedPreferences.getString("master_data", "");

        emptyView = (TextView) findViewById(R.id.tvEmpty);

        // The dialog is built once here and reused for every tap, so each tap resets its texts and
        // rewires its buttons.
        downloadDialog = new Dialog(this, R.style.MyDialogTheme2);
        downloadDialog.setContentView(R.layout.download_dialog);


        // The inner tasks and listeners use these fields where they need the screen as a Context
        // or Activity.
        appContext = this;
        activity = this;


        /*
        * ListView Built
        * */
        masters = new ArrayList<>();
        masterAdapter = new MasterListAdapter(this, masters);
        listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(masterAdapter);


        /*
        // Check if the user has already pulled masters
        */
        if (!masterDataJson.isEmpty()) {
            // The cached list is shown at once with fromServer false, so a mastering item only
            // shows a notice here; the polling chain starts from the server fetch below.
            logDebug("There is master_data saved");
            try {
                JSONObject masterData = new JSONObject(masterDataJson);
                loadMasters(masterData, false);

            } catch (JSONException e) {
                // A malformed cache is logged, and the list stays empty until the fetch fills it.
                AppLog.logException(e, e);

            }
        }
        // The fetch runs on every creation, whether or not a cache was found.
        new FetchMastersTask().execute();

        /*
        *  This object allows to set a listener on items
        *  For example. When a user taps an Order item this action is managed
        *  in the associated object
        */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The delete task and the dialog buttons read selectedMaster later, so each new
                // tap changes the item they act on.
                selectedMaster = masterAdapter.getItem(position);
                // "hd" is rewritten to "wav" on the item itself, so the stored format also sets
                // the extension of the downloaded file.
                if (selectedMaster.format.equals("hd")) {
                    selectedMaster.format = "wav";
                }
                format = selectedMaster.format;
                songName = selectedMaster.name;
                fileBaseName = selectedMaster.subtitle;
                masteredUrl = selectedMaster.masteredUrl;
                // Taps on items that are still mastering open no dialog.
                if (!selectedMaster.postStatus.equals("mastering")) {
                    ImageButton bBack = (ImageButton) downloadDialog.findViewById(R.id.bBack);
                    Button bDownload = (Button) downloadDialog.findViewById(R.id.bDownload);
                    Button bEdit = (Button) downloadDialog.findViewById(R.id.bEdit);
                    Button bErase = (Button) downloadDialog.findViewById(R.id.bErase);
                    TextView message = (TextView) downloadDialog.findViewById(R.id.tvMessage);
                    TextView title = (TextView) downloadDialog.findViewById(R.id.tvTitle);

                    // The same dialog instance is reused for every tap. Title and message start
                    // from their usual text; a button not touched by the matching case keeps the
                    // visibility or text an earlier tap gave it, and an unlisted status changes
                    // nothing else.
                    title.setText(getResources().getString(R.string.choose));
                    message.setText(getResources().getString(R.string.download_message));
                    // "pending" offers a preview and no download, "private" and "publish" offer a
                    // download and an edit when the item is editable, and "error" shows the
                    // server's error text with a retry button that uses the same preview path.
                    switch (selectedMaster.postStatus) {
                        case "pending":
                            bEdit.setText(getResources().getString(R.string.title_activity_preview));
                            bEdit.setVisibility(View.VISIBLE);
                            bDownload.setVisibility(View.GONE);
                            break;
                        case "private":
                        case "publish":

                            bDownload.setVisibility(View.VISIBLE);
                            if (selectedMaster.editable) {
                                bEdit.setVisibility(View.VISIBLE);
                                bEdit.setText(getResources().getString(R.string.edit));
                            } else {
                                // bBack is only made visible in this branch; in every other case
                                // it keeps the layout's visibility or the one set by an earlier
                                // tap.
                                bBack.setVisibility(View.VISIBLE);
                                bEdit.setVisibility(View.GONE);
                            }

                            break;
                        case "error":
                            bEdit.setText(getResources().getString(R.string.retry));
                            bEdit.setVisibility(View.VISIBLE);
                            bDownload.setVisibility(View.GONE);
                            message.setText(selectedMaster.errorText);
                            title.setText(getResources().getString(R.string.error));
                            break;
                    }


                    // A listener is attached again on each tap and replaces the previous one, so
                    // every button always acts on the current selectedMaster.
                    bBack.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            downloadDialog.dismiss();
                        }
                    });
                    bEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                                // The preview receives the master's JSON string under the "master"
                                // key, and this screen finishes, so it must be opened again to
                                // return to it.
                                Intent intent = new Intent(MyMasters.this, Preview.class);
                                intent.putExtra("master", selectedMaster.masterJsonString);
                                downloadDialog.dismiss();
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();

                        }
                    });
                    bErase.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The dialog stays open during the delete; ItemRemover closes it in
                            // onPostExecute, whether or not the delete succeeded.
                            new ItemRemover().execute();
                        }
                    });

                    bDownload.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Request code 3 links this request to onRequestPermissionsResult,
                            // which performs the download once access is granted.
                            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                            } else {
                                try {
                                    // The full address is the app_url resource followed by the
                                    // relative path that loadMasters read from files.mastered.
                                    String urlMaster = getResources().getString(R.string.app_url) + selectedMaster.masteredUrl;
                                    logDebug("type: " + selectedMaster.format + "songName: " + selectedMaster.name + "urlMaster: " + getResources().getString(R.string.app_url) + selectedMaster.masteredUrl);
                                    DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                    Uri downloadUri = Uri.parse(urlMaster);
                                    DownloadManager.Request request = new DownloadManager.Request(
                                            downloadUri);

                                    request.setDescription("Download from TrackPolish").setTitle(selectedMaster.name);
                                    // The file goes to the public Music directory, named from the
                                    // subtitle, a fixed suffix and the format; for example, a
                                    // subtitle of "mix" with format "wav" gives "mix", then the
                                    // suffix, then ".wav".
                                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, selectedMaster.subtitle + "_TrackPolish." + selectedMaster.format);


                                    // Once queued, the system download service carries out the
                                    // download, so it continues even after this screen closes.
                                    mgr.enqueue(request);

                                    MessageBar.Builder barBuilder = MessageBar.builder();
                                    barBuilder.setActivity(activity);
                                    barBuilder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                                    barBuilder.setMessage(getResources().getString(R.string.download_started));
                                    barBuilder.duration = Snackbar.LENGTH_SHORT;
                                    barBuilder.build().show();

                                    downloadDialog.dismiss();
                                } catch (NullPointerException | IllegalStateException e) {
                                    requestStatus = false;
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);

                                    MessageBar.Builder barBuilder = MessageBar.builder();
                                    barBuilder.setActivity(activity);
                                    barBuilder.setMessage(getResources().getString(R.string.something_went_wrong));
                                    barBuilder.duration = Snackbar.LENGTH_LONG;
                                    barBuilder.red().show();
                                }
                            }
                        }
                    });

                    downloadDialog.show();
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        // The poll timer ends with the screen.
        timer.cancel();
        // Dialogs still showing are dismissed before the activity is destroyed, so that no window
        // is left attached to a destroyed activity.
        if (processingDialog != null && processingDialog.isShowing()) {
            processingDialog.dismiss();
        }
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The home arrow closes the screen; the call still passes on to the superclass afterwards.
        switch (id) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 3 is the one used by the download button's permission request.
        if (requestCode == 3) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This repeats the download button's steps, using the fields copied at tap time
                // instead of selectedMaster.
                try {
                    String urlMaster = getResources().getString(R.string.app_url) + masteredUrl;
                    logDebug("type: " + format + "songName: " + songName + "urlMaster: " + getResources().getString(R.string.app_url) + masteredUrl);
                    DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri downloadUri = Uri.parse(urlMaster);
                    DownloadManager.Request request = new DownloadManager.Request(
                            downloadUri);

                    request.setDescription("Download from TrackPolish").setTitle(songName);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, fileBaseName + "_TrackPolish." + format);


                    mgr.enqueue(request);

                    MessageBar.Builder barBuilder = MessageBar.builder();
                    barBuilder.setActivity(activity);
                    barBuilder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                    barBuilder.setMessage(getResources().getString(R.string.download_started));
                    barBuilder.duration = Snackbar.LENGTH_SHORT;
                    barBuilder.build().show();

                    downloadDialog.dismiss();
                } catch (NullPointerException e) {
                    requestStatus = false;
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);

                    MessageBar.Builder barBuilder = MessageBar.builder();
                    barBuilder.setActivity(activity);
                    barBuilder.setMessage(getResources().getString(R.string.something_went_wrong));
                    barBuilder.duration = Snackbar.LENGTH_LONG;
                    barBuilder.red().show();
                }

            } else {
                // A refused or cancelled request only shows a notice, and nothing is downloaded.
                MessageBar.Builder barBuilder = MessageBar.builder();
                barBuilder.setActivity(activity);
                barBuilder.setMessage(getResources().getString(R.string.need_permissions));
                barBuilder.duration = Snackbar.LENGTH_SHORT;
                barBuilder.red().show();
            }
        }
    }


    public final void logDebug(String message) {
        // Every line is logged at debug level under the "MyApp" tag with a fixed prefix.
        Log.d("MyApp", "My Masters######" + message);
    }

    /**
     * Rebuilds the adapter from a JSON object that maps song ids to entries. Each entry must
     * contain editable, name, date, size, post_status and a master object with format, files and
     * info.filename. A missing key throws JSONException, which is caught at the end: the items
     * added up to that point remain, and the polling step is skipped.
     */
    public void loadMasters(JSONObject masterData, boolean fromServer) {
        try {

            JSONObject data;
            // The adapter is cleared first, so each reload replaces the list instead of adding to
            // it.
            masterAdapter.clear();
            processingCount = 0;
            // An empty object sets the flag to false, and onPostExecute then shows the empty
            // notice.
            hasMasterData = masterData.length() > 0;

            MasterItem item;
            String name;
            String subtitle;
            String date;
            String format;
            String songId;
            String postStatus;
            String statusLabel;
            String masteredUrl;
            String errorText;

            for (int idx = 0; idx < masterData.length(); idx++) {
                // The key at position idx of names() is the song id and also selects the entry.
                songId = masterData.names().getString(idx);
                data = masterData.getJSONObject(songId);
                JSONObject masterFields = data.getJSONObject("master");
                JSONObject files = masterFields.getJSONObject("files");
                JSONObject info = masterFields.getJSONObject("info");

                boolean editable = data.getBoolean("editable");
                name = data.getString("name");
                date = data.getString("date");
                format = masterFields.getString("format");
                postStatus = data.getString("post_status");
                subtitle = info.getString("filename");


                // The size in bytes is turned into a readable size; for example, 3145728 becomes
                // "3.00 MB".
                String size = formatFileSize(data.getDouble("size"), 2);

                // "pending" gets the preview label; "private" or "publish" with a mastered file
                // gets the download label and that file's path; "mastering" is counted; "error"
                // takes its text from "error". Every other case, including "private" or "publish"
                // without a mastered file, gets an empty label and no path.
                if (postStatus.equals("pending")) {
                    errorText = "";
                    statusLabel = getResources().getString(R.string.title_activity_preview);
                    masteredUrl = "";
                } else if ((postStatus.equals("private") || postStatus.equals("publish")) && files.has("mastered")) {
                    statusLabel = getResources().getString(R.string.download);
                    masteredUrl = files.getString("mastered");
                    errorText = "";
                } else if (postStatus.equals("mastering")) {
                    errorText = "";
                    processingCount++;
                    statusLabel = getResources().getString(R.string.mastering_lowercase);
                    masteredUrl = "";

                } else if (postStatus.equals("error")) {
                    statusLabel = getResources().getString(R.string.error);
                    errorText = data.getString("error");
                    masteredUrl = "";
                } else {
                    statusLabel = "";
                    masteredUrl = "";
                    errorText = "";
                }
                // The full master object is kept as a string for the preview screen and for the
                // delete request.
                item = new MasterItem(name, date, format, masteredUrl, size, songId, statusLabel, postStatus, subtitle, editable, errorText, masterFields.toString());


                masterAdapter.add(item);


            }
            // Only a server load schedules a poll. A cached load shows a notice instead, because
            // onCreate already started a fetch.
            if (processingCount != 0) {
                if (fromServer) {
                    // Each fetch that still finds mastering items schedules the next one, so
                    // single 15-second delays chain into polling that stops once the count is
                    // zero.
                    TimerTask doAsynchronousTask = new TimerTask() {
                        @Override
                        public void run() {
                            timerActive = true;
                            new FetchMastersTask().execute();
                        }
                    };
                    // A fetch that returns after the screen closed polls no more.
                    if (!isDestroyed()) timer.schedule(doAsynchronousTask, 15000);
                } else {
                    MessageBar.Builder barBuilder = MessageBar.builder();
                    barBuilder.setActivity(activity);
                    barBuilder.setBackgroundColor(getResources().getColor(R.color.colorPrimary_80));
                    barBuilder.setMessage(getResources().getString(R.string.master_processing));
                    barBuilder.duration = Snackbar.LENGTH_SHORT;
                    barBuilder.build().show();
                }

            }

            logDebug("Tracks Mastering: " + processingCount);
        } catch (JSONException e) {
            AppLog.logException(e, e);

        }
    }

    public class FetchMastersTask extends AsyncTask<Void, Void, Void> {
        public final MyMasters masters = MyMasters.this;
        /**
         * The fetch address is built from the app_url resource when the task is created.
         */
        public final String fetchUrl =
                getResources().getString(R.string.app_url) + "/wp-json/master/get/";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // A new dialog is built for each fetch, so processingDialog is set before
            // onPostExecute reads it. It is shown only when no list is cached, so fetches that
            // have cached data run without blocking the screen.
            MyMasters.this.runOnUiThread(new Runnable() {
                public void run() {
                    processingDialog = new Dialog(MyMasters.this, R.style.MyDialogTheme);
                    processingDialog.setContentView(R.layout.processing_dialog);
                    processingDialog.setCancelable(false);
                    TextView text = (TextView) processingDialog.findViewById(R.id.tvMessage);
                    text.setText(getResources().getString(R.string.please_wait));

                    if (masterDataJson.isEmpty()) {
                        processingDialog.show();
                    }
                }
            });

        }

        @Override
        public Void doInBackground(Void... arg0) {
            HttpServiceHandler requestHandler = new HttpServiceHandler();

            String[] response;

            try {
                // The handler returns a string array whose element 1 holds the reply body; a null
                // body counts as a failed request.
                response = requestHandler.request(fetchUrl, appContext, activity);
                Log.d("Response: ", "> " + response[1]);
                // The reply body is attached to Crashlytics reports as a custom key.
                FirebaseCrashlytics.getInstance().setCustomKey("response", response[1]);
                FirebaseCrashlytics.getInstance().setCustomKey("user_id", null);
                if (response[1] == null) {
                    requestStatus = false;
                } else {

                    JSONObject responseJSON = new JSONObject(response[1]);
                    // A reply without "status" throws here and is handled in the catch below as a
                    // failure.
                    requestStatus = responseJSON.getBoolean("status");
                    if (requestStatus) {
                        // user_data is optional, but when present it must contain all four keys
                        // read below.
                        if (responseJSON.has("user_data")) {
                            JSONObject userData = responseJSON.getJSONObject("user_data");
                            lastFreeMaster = userData.getInt("last_free_master");
                            singleMaster = userData.getJSONObject("single_master");
                            userSubscription = userData.getJSONObject("user_subscription");
                            freeMaster = userData.getBoolean("free_master");

                        }
                        if (responseJSON.has("master_data") && !responseJSON.isNull("master_data")) {

                            // master_data is parsed again to check its type; a value that is not
                            // an object, such as an array, is ignored and leaves the current list
                            // and hasMasterData unchanged.
                            Object json = new JSONTokener(responseJSON.getString("master_data")).nextValue();

                            if (json instanceof JSONObject) {
                                hasMasterData = true;
                                masterData = responseJSON.getJSONObject("master_data");

                                // The cache is updated before the list is reloaded, so the next
                                // onCreate starts from this list.
                                masterDataJson = masterData.toString();


                                SharedPreferences sharedPreferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);


                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("master_data", masterDataJson);
                                editor.apply();

                                // The adapter is changed on the UI thread, and loading with
                                // fromServer true may schedule the next poll.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        loadMasters(masterData, true);
                                    }
                                });
                            }


                        } else {
                            // This is only logged; requestStatus stays true, so no error bar is
                            // shown.
                            Log.e("ServiceHandler", "Couldn't get any data from the url");
                        }


                    }
                }
            } catch (final JSONException e) {
                // A malformed reply is logged and treated as a failed request.
                requestStatus = false;
                AppLog.logException(e, e);
            }


            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the screen is finishing, the result is dropped without touching its views.
            if (!isFinishing()) {
                logDebug("Status es " + requestStatus.toString());
                logDebug("timerIsOn Es " + timerActive);
                if (processingDialog.isShowing()) {
                    processingDialog.dismiss();
                }
                // requestStatus is true only when the server reported success. The account fields
                // read from user_data, when a reply carried it, are then stored in the same
                // preferences file.
                if (requestStatus) {

                    // userSubscription is only set by a reply that carried user_data; the value
                    // then stays in place for every later fetch.
                    if (userSubscription != null) {
                        SharedPreferences sharedPreferences = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("subscription", userSubscription.toString());
                        editor.putString("single_master", singleMaster.toString());
                        editor.putInt("last_free_master", lastFreeMaster);
                        editor.putBoolean("free_master", freeMaster);
                        editor.apply();
                    }

                    // hasMasterData is set by any load, cached or fetched. The empty notice
                    // therefore appears when the last of them held no master.
                    if (!hasMasterData) {
                        emptyView.setVisibility(View.VISIBLE);

                    }
                } else {
                    MessageBar.Builder barBuilder = MessageBar.builder();
                    barBuilder.setActivity(activity);
                    barBuilder.setMessage(getResources().getString(R.string.something_went_wrong));
                    barBuilder.duration = Snackbar.LENGTH_LONG;
                    barBuilder.red().show();
                }
            }

        }
    }


    /**
     * Sends a delete request for selectedMaster, then removes it from the list or shows why the
     * delete failed.
     */
    public class ItemRemover extends AsyncTask<Void, Void, Void> {
        public final MyMasters masters = MyMasters.this;
        public final String deleteUrl =
                getResources().getString(R.string.app_url) + "/wp-json/master/delete/";
        /**
         * This is only set when the server answers with a false status, and then it holds the
         * plain text of its message.
         */
        public String errorMessage;

        @Override
        public void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        public Void doInBackground(Void... arg0) {
            MasterDeleter requestHandler = new MasterDeleter();

            String[] response;
            JSONObject masterJson = null;


            try {
                // The body is the master JSON stored on the item when the list was loaded.
                masterJson = new JSONObject(selectedMaster.masterJsonString);
                response = requestHandler.post(deleteUrl, masterJson, appContext, activity);

                if (response[1] == null) {
                    requestStatus = false;
                } else {

                    JSONObject responseJSON = new JSONObject(response[1]);
                    // A reply without a status counts as a failure, with no message of its own.
                    if (responseJSON.has("status")) {
                        requestStatus = responseJSON.getBoolean("status");
                        if (!requestStatus) {
                            // Html.fromHtml removes the markup, so the bar shows plain text.
                            errorMessage = Html.fromHtml(responseJSON.getString("message")).toString();
                        }
                    } else {
                        requestStatus = false;
                        Log.e("ServiceHandler", "Couldn't get any data from the url");
                    }
                }
            } catch (JSONException e) {
                requestStatus = false;
                AppLog.logException(e, e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            downloadDialog.dismiss();
            if (requestStatus) {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs this block
                // right away.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Only the adapter entry is removed; the cached master_data in preferences
                        // changes at the next successful fetch.
                        masterAdapter.remove(selectedMaster);
                        masterAdapter.notifyDataSetChanged();
                        MessageBar.Builder messageBuilder = MessageBar.builder();
                        messageBuilder.setActivity(activity);
                        messageBuilder.setMessage(getResources().getString(R.string.master_removed));
                        messageBuilder.duration = Snackbar.LENGTH_SHORT;
                        messageBuilder.red().show();
                        // This is the activity's masters list, reached through MyMasters.this, and
                        // not the task's field of the same name, which holds the activity itself.
                        if (MyMasters.this.masters.isEmpty()) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                });

            } else {
                // The server's message is preferred, and an absent or empty message falls back to
                // the generic error text.
                if (errorMessage != null && errorMessage.length()>0) {
                    MessageBar.Builder messageBuilder = MessageBar.builder();
                    messageBuilder.setActivity(activity);
                    messageBuilder.setMessage(errorMessage);
                    messageBuilder.duration = Snackbar.LENGTH_SHORT;
                    messageBuilder.red().show();
                } else {
                    MessageBar.Builder messageBuilder = MessageBar.builder();
                    messageBuilder.setActivity(activity);
                    messageBuilder.setMessage(getResources().getString(R.string.something_went_wrong));
                    messageBuilder.duration = Snackbar.LENGTH_SHORT;
                    messageBuilder.red().show();
                }
            }

        }
    }


}
