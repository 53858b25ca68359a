/*
 * Previews a mastered track against its original by playing both versions in step, lets the user
 * adjust loudness and tags, and then saves, orders or updates the master. onCreate reads the
 * master from the launching intent's "master" extra and prepares two looping MediaPlayers from its
 * preview links. Both players start once each has reported prepared, with the original at 0.8
 * volume and the mastered one muted. Player commands run as PlayerCommandTask jobs on the
 * AsyncTask pool, seeks go through PlaybackSync so both players move together, and progressTicker
 * redraws the time and seek bar every 100 ms on uiHandler. A background load fills the price
 * catalog that the send dialog's radios and confirm button read, and the send button either opens
 * that dialog or posts an update, depending on upToDate.
 */
package lorsadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import app.handlers.ApiUtils;
import app.handlers.LoudnessFragment;
import app.handlers.PreviewVolumeToggle;
import app.handlers.ResponseChecker;

import app.api.JsonPostTask;
import app.api.MessageDialog;
import app.api.ProductPrices;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class name: Preview - This class is used to preview the BEFORE and AFTER
 * tracks, and compare the results
 */
public class Preview extends FragmentActivity 
    implements SeekBar.OnSeekBarChangeListener {
    // _____________ Global Variables
    public String format = "m4a";
    /**
     * Target position in milliseconds for the next SEEK issued through PlaybackSync. Its threads
     * read this field when they run, so it must be set before startSync is called.
     */
    public int seekPosition;
    public int audibleTrack = 0;
    /**
     * Both are in milliseconds. progressTicker divides the first by the second to place the seek
     * bar, and trackDuration is read once, when playback starts.
     */
    public long currentPosition, trackDuration;
    /**
     * Shown from onCreate while both tracks buffer; startPlayback or leaving through the back
     * dialog closes it.
     */
    public MessageDialog bufferingDialog;
    
    public static final int DEFAULT_INDEX = 0;
    
    public Boolean upToDate = true;

    /**
     * Built from the intent's "master" extra. applyMasterData writes the chosen format, tags, name
     * and loudness into it before each post serializes it with toJson.
     */
    public MasterItem.Master masterItem;
    
    /**
     * Null until the background load or a prices reply builds it. Every selectX method calls
     * isIncluded on it, so the send dialog opens only once it holds products.
     */
    public ProductPrices productCatalog;
    
    /**
     * Format radios and price radios are paired one to one across two groups. Each click handler
     * checks its partner in the other group, so both groups show the same format.
     */
    public RadioButton m4aRadio, mp3Radio, wavRadio, hdRadio;
    public RadioButton m4aPriceRadio, mp3PriceRadio, wavPriceRadio, hdPriceRadio;
    public RadioGroup formatGroup, priceGroup;
    public TextView titleText, descriptionText, bitrateText, freeWarning;
    public Button upgradeButton, confirmButton;
    
    /**
     * Created in onCreate and handed out by PreviewPagerAdapter, so the activity reads loudness,
     * tags and the unlock flag straight from these instances.
     */
    public EqualizerFragment equalizerFragment;
    public TagsFragment tagsFragment;
    public LoudnessFragment loudnessFragment;
    /**
     * Filled by TagsFragment.collectTags in this order: song name, artist, album, album artist,
     * composer, art. applyMasterData reads indexes 0 to 5, so the array needs at least six
     * entries.
     */
    public String[] metaTags; 
    public double loudness;
    
    // Preference references
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    
    public FloatingActionButton powerButton, sendFab;

    public ViewPager viewPager;

    public ImageButton playButton;
    public SeekBar seekBar;
    public TextView durationLabel;
    public ApiUtils util;
    
    /**
     * Created with the activity on the main thread, so progressTicker and its reposts run there
     * and may touch views.
     */
    public Handler uiHandler = new Handler();
    
    /**
     * The first onPrepared sets this flag, and the second finds it set and starts playback.
     * prepareTracks clears it before each preparation.
     */
    public boolean bothPrepared;
    /**
     * Set once the screen is about to close. It blocks new ticker starts and makes the ticker stop
     * reading the player's position.
     */
    public boolean finished = false;
    /**
     * Lets the five-second timer in startPlayback run the volume toggle only once.
     */
    public boolean firstTick = true;
    
    public String currentTimeText;
    
    /**
     * The original player is the reference for playing state, duration and position; the mastered
     * player is kept in step with it.
     */
    public MediaPlayer originalPlayer;
    public MediaPlayer masteredPlayer;
    
    public PlaybackSync playerSync = new PlaybackSync();
    
    public Context context;
    
    public Activity activity;
    
    /**
     * The prices request fills the price labels, and the send and order requests are the two ways
     * the confirm button saves the master.
     */
    public JsonPostTask sendRequest, orderRequest, pricesRequest;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_marta);
        
        // Analytics
        Tracker t = ((AnalyticsApplication) this.getApplication()).getTracker();
        // Tags the tracker with the preview screen's title, then sends one screen-view hit.
        t.set("&cd", getResources().getString(R.string.title_activity_preview));
        t.send(new HitBuilders.ScreenViewBuilder().build());
        
        log("Preview onCreate");
        // Kept as fields because the anonymous listeners and callbacks below need this activity
        // both as a Context and as an Activity.
        context = this;
        activity = this;
        bufferingDialog = new MessageDialog(this);
        bufferingDialog.showProcessingDialog(getResources().getString(R.string.buffering), true);
        
        sendFab = (FloatingActionButton) findViewById(R.id.fabSend);
        
        // Get the ViewPager and set it's PagerAdapter so that it can display items
        viewPager = (ViewPager) findViewById(R.id.container);
	//Get the Pager Adapter initiated (this holds the
        // 3 pages of the tabLayout)
        viewPager.setOffscreenPageLimit(3);
        // The offscreen limit of three set above covers every page of this three-page adapter, so
        // no page is torn down while the user swipes and each fragment keeps its edits.
        PreviewPagerAdapter previewAdapter =
                new PreviewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(previewAdapter);
        
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        
        // One call back to retrieve how many pages we have in our view
        // for testing to see whether we have correct setting or not
        log("Off screen: " + viewPager.getOffscreenPageLimit());
        
        // Send dialog with the format and price choices
        final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);
        // The send dialog is built once here. The fields below point at its views, and the send
        // button reopens this same instance.
        dialog.setContentView(R.layout.send_dialog);
        
        freeWarning = (TextView) dialog.findViewById(R.id.tvFreeWarning);
        
        m4aRadio = (RadioButton) dialog.findViewById(R.id.rbM4a);
        mp3Radio = (RadioButton) dialog.findViewById(R.id.rbMp3);
        wavRadio = (RadioButton) dialog.findViewById(R.id.rbWav);
        hdRadio = (RadioButton) dialog.findViewById(R.id.rbHd);
        formatGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);
        
        m4aPriceRadio = (RadioButton) dialog.findViewById(R.id.rbM4aPrice);
        mp3PriceRadio = (RadioButton) dialog.findViewById(R.id.rbMp3Price);
        wavPriceRadio = (RadioButton) dialog.findViewById(R.id.rbWavPrice);
        hdPriceRadio = (RadioButton) dialog.findViewById(R.id.rbHdPrice);
        priceGroup = (RadioGroup) dialog.findViewById(R.id.radioGroupPrices);
        
        titleText = (TextView) dialog.findViewById(R.id.tvTitle);
        bitrateText = (TextView) dialog.findViewById(R.id.tvBitrate);
        descriptionText = (TextView) dialog.findViewById(R.id.tvDesc);
        
        // All three fragments exist before the pager asks for pages and before the price handler
        // posted below sets equalizerFragment.unlocked.
        if (equalizerFragment == null){
            equalizerFragment = new EqualizerFragment();
        }
        if (tagsFragment == null){
            tagsFragment = new TagsFragment();
        }
        if (loudnessFragment == null){
            loudnessFragment = new LoudnessFragment();
        }
        
        // <--------------------- EXECUTOR CHOREOGRAPHY ------------------------> 
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Bound to the main looper, so the price update posted from the executor thread runs on
        // the UI thread, where views may be changed.
        final Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable() {
			
			public void run() {
				// Executor operations: load the product prices off the UI thread
				try {
                                   log("Executor Run");
                                   // Runs on the executor's thread, with no reply JSON given to
                                   // the constructor.
                                   productCatalog = new ProductPrices(null, context);
                                   log("Executor End");
				} catch (JSONException e) {
					e.printStackTrace();
					FirebaseCrashlytics.getInstance().recordException(e);
				}
				
				// Handler operations: Handler is used to update UI elements
				handler.post(new Runnable() {
					
					public void run() {
						log("Handler is called");
                        // Put the PRICES here
						try {
                            // The m4a price first shows "free". If productCatalog is null because
                            // its constructor threw, the NullPointerException below is caught and
                            // that text stays. The other price radios then keep their layout text
                            // and equalizerFragment.unlocked is left unchanged.
                            m4aPriceRadio.setText(context.getResources().getString(R.string.free));
                            
                            equalizerFragment.unlocked = productCatalog.subscription.hasSubscription;
							
                            m4aPriceRadio.setText(productCatalog.masterM4a().displayPrice);
                            mp3PriceRadio.setText(productCatalog.masterMp3().displayPrice);
                            wavPriceRadio.setText(productCatalog.masterWav().displayPrice);
                            hdPriceRadio.setText(productCatalog.masterHd().displayPrice);
						} catch (NullPointerException e) {
							e.printStackTrace();
							FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
					
				});	
			}
			
        });
        // The load is the executor's only task: its thread ends once the load has run.
        executor.shutdown();
		// <--------------------- --------------------- -----------------------> 
        
        Intent myIntent = getIntent(); // gets the previously created intent
        
        try {
            // This call throws NullPointerException when the intent has no extras and
            // JSONException when the "master" string is not valid JSON. The catch below only
            // records either one.
            masterItem = new MasterItem.Master(context, new JSONObject(myIntent.getExtras().getString("master")));
            
            // Seek bar progress for the gain
            int gainProgress = (int) ((masterItem.info.loudness + 11.0F) * 10.0F);
            
            // Maps loudness onto the loudness page's slider. For loudness -9.0 the progress is (-9
            // + 11) * 10 = 20; the int cast truncates toward zero, so -9.55 gives 14.
            loudnessFragment.progress = gainProgress;
            // The tags page starts from the master's upload name.
            tagsFragment.uploadName = masterItem.name;
            
            ApiUtils.log("Meta data: ", String.valueOf(masterItem.metadata.songName));
            
        } catch (JSONException | NullPointerException jex) {
            jex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(jex);
        }

        // ****** A code bloc that should be placed inside the OnCreateView if we had a
        // fragment class to house our view image/play button:
        
        // Set up the all the sources for Before and After tracks, and initialize
	// the media player and seek bar objects
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        powerButton = (FloatingActionButton) findViewById(R.id.fabPower);
        seekBar = (SeekBar) findViewById(R.id.sbBar);
        durationLabel = (TextView) findViewById(R.id.songCurrentDurationLabel);
        originalPlayer = new MediaPlayer();
        util = new ApiUtils();
        masteredPlayer = new MediaPlayer();
        // Both players loop so they keep running side by side for the whole preview.
        originalPlayer.setLooping(true);
        masteredPlayer.setLooping(true);
        
        ApiUtils.log("original", masterItem.previewLinks.getOriginalUrl());
        ApiUtils.log("mastered", masterItem.previewLinks.getMasteredUrl());
        
        // Resets both players, sets their sources and calls prepareAsync. Prepared events come
        // back through the main looper, which is busy with onCreate, so the listeners attached
        // below are in place before either onPrepared runs.
        prepareTracks(masterItem.previewLinks.getOriginalUrl(), masterItem.previewLinks.getMasteredUrl(),
                originalPlayer, masteredPlayer);
        
        // This activity handles seek bar drags; see onStartTrackingTouch and onStopTrackingTouch.
        seekBar.setOnSeekBarChangeListener(this);
        
        originalPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            
            @Override
            public void onPrepared(MediaPlayer pl){
                // Whichever player reports second finds the flag set and starts both players; the
                // first one only sets the flag.
                if (bothPrepared) {
                    // Both players are ready: start the playback of both MPs
                    startPlayback();
                } else {
                    bothPrepared = true;
                }
            }
        });
        
        masteredPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
           
            @Override
            public void onPrepared(MediaPlayer pl){
                if (bothPrepared) {
                    // Both players are ready: start the playback of both MPs
                    startPlayback();
                } else {
                    bothPrepared = true;
                }
            }
        });
        
        originalPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            // OnCompletion handler sychronizes the preview tracks 
            // to start from the same time
            @Override
            public void onCompletion(MediaPlayer pl){
                
                try {
                    // Reset the seekPosition to 0, to prevent unwanted seeks
                    seekPosition = 0;
                    // Both players seek to 0 together through PlaybackSync. The COMPLETION task
                    // then pauses, rewinds and restarts only the player that finished, here the
                    // original.
                    playerSync.startSync(originalPlayer, masteredPlayer, "SEEK");
                    new PlayerCommandTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            "COMPLETION", "ORIGINAL");  
                } catch (RejectedExecutionException rex) {
                    rex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(rex);
                }
            }
            
        });
        
        masteredPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener(){
            // OnCompletion handler sychronizes the preview tracks 
            // to start from the same time
            @Override
            public void onCompletion(MediaPlayer pl){
                try {
                    // Same sequence as the original player's handler, with the COMPLETION task
                    // aimed at the mastered player.
                    seekPosition = 0;
                    playerSync.startSync(originalPlayer, masteredPlayer, "SEEK");
                    new PlayerCommandTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "COMPLETION", "MASTER");
                } catch (RejectedExecutionException rex) {
                    rex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(rex);
                }
            }
            
        });
        
        
        sendFab.setOnClickListener(new View.OnClickListener(){
           
            @Override
            public void onClick(View v){
                // upToDate stays true until showUpdateIcon turns it off, and the reply to an update
                // turns it on again. While it is on, this button opens the send dialog; otherwise it
                // sends an update with the current loudness and tags.
                if (upToDate){
                	// entering prices
                	JSONObject jsonPrices = new JSONObject();
                	
                    // Posts an empty JSON body to the prices endpoint. The reply refreshes the
                    // catalog and the four price labels.
                    pricesRequest = new JsonPostTask(ApiUtils.getUrl("prices", context),
                           jsonPrices, ApiUtils.getToken(context), null);
                   
                    pricesRequest.callback = new JsonPostTask.PostCallback() {
                    	
                 	   public void onResponse(JSONObject jsonResponse) throws JSONException {
                            
                            // checkResponse decides whether the reply is usable. Only then are
                            // prices applied, saved and shown, and a JSONException thrown from
                            // this callback goes back to JsonPostTask.
                            if (ResponseChecker.checkResponse(jsonResponse, context, activity)) {
                               FirebaseCrashlytics.getInstance().setCustomKey("pricesResponse", jsonResponse.toString());
                               JSONObject newJsonPrices = jsonResponse.getJSONObject("prices");
                               
                               // If the first build threw, the reply builds the catalog.
                               if (productCatalog == null) {
                                   productCatalog = new ProductPrices(jsonResponse, context);
                               }
                               // The reply replaces the catalog's stored JSON. applyPrices and
                               // savePrices then take the "prices" object, and the labels are
                               // redrawn from the result.
                               productCatalog.json = jsonResponse;
                        		   productCatalog.applyPrices(newJsonPrices);
                        		   productCatalog.savePrices(newJsonPrices);

                        		   m4aPriceRadio.setText(productCatalog.masterM4a().displayPrice);
                        		   mp3PriceRadio.setText(productCatalog.masterMp3().displayPrice);
                        		   wavPriceRadio.setText(productCatalog.masterWav().displayPrice);
                        		   hdPriceRadio.setText(productCatalog.masterHd().displayPrice);
                            }
                                
                        }   

                    };
                    // Runs asynchronously, so the check below sees the catalog as it stood before
                    // this reply arrives.
                    pricesRequest.execute();
                    // The format choice below reads the prices, so the dialog opens only once the
                    // catalog holds them; until then a tap only fetches them.
                    if (productCatalog == null || productCatalog.products.isEmpty()) {
                        return;
                    }
                	
                    // The buttons are looked up on every opening, and each opening sets new click
                    // listeners on them, replacing the earlier ones.
                    Button cancel = (Button) dialog.findViewById(R.id.bBack);
                    confirmButton = (Button) dialog.findViewById(R.id.bSend);
                    upgradeButton = (Button) dialog.findViewById(R.id.bUpgrade);
                    
                    // The dialog is built once in onCreate and reused, and every opening resets
                    // the format and both its radios to m4a.
                    formatGroup.check(R.id.rbM4a);
                    priceGroup.check(R.id.rbM4aPrice);
                    // confirmButton was assigned just above and selectM4a sets its text, so the
                    // lookup has to come first; on the very first opening the field is still null
                    // before it.
                    selectM4a();
                    cancel.setOnClickListener(new View.OnClickListener(){
                    	   
                       @Override
                       public void onClick(View v){
                           dialog.dismiss();
                       }	   
                    });
                    
                    confirmButton.setOnClickListener(new View.OnClickListener(){
                       
                        @Override
                        public void onClick(View v){
                            
                            // Copies the format, tags, name and loudness into masterItem before
                            // toJson builds the request body.
                            applyMasterData();
                            try {
                                // A format the catalog includes is saved straight away through
                                // send-delay. Any other format goes through order and then on to
                                // the Order screen.
                                if (productCatalog.isIncluded(format)) {
                                    sendRequest = new JsonPostTask(ApiUtils.getUrl("send-delay", context), masterItem.toJson(),
                                        ApiUtils.getToken(context), new MessageDialog(context));

                                    sendRequest.callback = new JsonPostTask.PostCallback() {

                                        @Override
                                        public void onResponse(JSONObject jsonResponse) throws JSONException {
                                                        
                                            if (ResponseChecker.checkResponse(jsonResponse, context, activity)) {
                                                // The reply's master_data is stored under user_data.
                                                // The ticker is then blocked, both players are
                                                // stopped and the screen closes.
                                                JSONObject jsonMasterData = jsonResponse.getJSONObject("master_data");
                                                prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                                                prefsEditor = prefs.edit();
                                                prefsEditor.putString("master_data", jsonMasterData.toString());
                                                prefsEditor.apply();
                                                finished = true;
                                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                                new PlayerCommandTask().executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    "STOP", "ORIGINAL");
                                                new PlayerCommandTask().executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    "STOP", "MASTER");
                                                finish();
                                            }
                                        }   

                                    };
                                    sendRequest.execute();

                                } else {

                                    orderRequest = new JsonPostTask(ApiUtils.getUrl("order", context), masterItem.toJson(),
                                        ApiUtils.getToken(context), new MessageDialog(context));

                                    orderRequest.callback =
                                        new JsonPostTask.PostCallback() {

                                        @Override
                                        public void onResponse(JSONObject jsonResponse) throws JSONException {
                                            if (ResponseChecker.checkResponse(jsonResponse, context, activity)) {
                                                prefs = getSharedPreferences("user_data", Context.MODE_PRIVATE);
                                                prefsEditor = prefs.edit();
                                                JSONObject jsonMasterData = jsonResponse.getJSONObject("master_data");
                                                prefsEditor.putString("master_data", jsonMasterData.toString());
                                                prefsEditor.apply();

                                                // Order receives the format, the stored master data
                                                // and the ids. The variation comes from the product
                                                // named "master-" plus the format, for example
                                                // "master-wav" when wav is chosen.
                                                Intent ol = new Intent(Preview.this, Order.class);

                                                ol.putExtra("format", masterItem.format);
                                                ol.putExtra("master_data", jsonMasterData.toString());
                                                ol.putExtra("master_id", masterItem.id);
                                                ol.putExtra("product_id", getResources().getInteger(R.integer.master_id));
                                                ol.putExtra("variation_id",
                                                    productCatalog.getProduct("master-" + masterItem.format).variationId);
                                                ol.putExtra("isSubscription", false);

                                                startActivity(ol);

                                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                                                FirebaseCrashlytics.getInstance().setCustomKey("action", "After Order Click: On Finish()");
                                                finished = true;

                                                new PlayerCommandTask().executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    "STOP", "ORIGINAL");
                                                new PlayerCommandTask().executeOnExecutor(
                                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                                    "STOP", "MASTER");
                                                finish();
                      
                                            }
                                        }   

                                    };
                                        
                                    orderRequest.execute();

                                }
                            } catch (JSONException jex) {
                            	jex.printStackTrace();
                            	FirebaseCrashlytics.getInstance().recordException(jex);
                            }

                            // Closes the dialog as soon as a request is posted or the JSON fails,
                            // without waiting for the reply.
                            dialog.dismiss();
                        }   
                    });
                    
                    upgradeButton.setOnClickListener(new View.OnClickListener(){
                       
                        @Override
                        public void onClick(View v){
                            // Opens the Upgrade screen, then closes the dialog, stops both players
                            // and finishes this screen.
                            Intent unlockIntent = new Intent(
                                    Preview.this, Upgrade.class);
                            startActivity(unlockIntent);
                            // Animate end of activity
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            dialog.dismiss();
                            
                            FirebaseCrashlytics.getInstance().setCustomKey("action", "After Upgrade Click: On Finish()");

                            new PlayerCommandTask().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    "STOP", "ORIGINAL");
                            new PlayerCommandTask().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    "STOP", "MASTER");
                            
                            finish();
                        }
                        
                    });
                    
                   
                    dialog.show();
                } else {
                    // 1. Get new Loudness
                    loudness = loudnessFragment.loudness;
                    // 2. Get new Metadata tags
                    metaTags = tagsFragment.collectTags();
                    log("New Loudness is: " + loudness);
                    log("Meta tags are: "+ metaTags[0] + metaTags[1] +
                            metaTags[2] + metaTags[3] + metaTags[4]);
                    //3. Apply both to the master
                    try {
                        // applyMasterData reads loudness and tags again itself, so the two reads
                        // above only feed the log.
                        applyMasterData();
                        // Send a JSON request to the server
                        JsonPostTask updateRequest = new JsonPostTask(
                                ApiUtils.getUrl("update", context), masterItem.toJson(), 
                                ApiUtils.getToken(context), new MessageDialog(context));
                        // PreviewInfoCallback handles the update reply and is given this activity.
                        updateRequest.callback = new PreviewInfoCallback(Preview.this);

                        // Send a JSON request to the server
                        updateRequest.execute();
                    } catch (JSONException jex) {
                        jex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(jex);
                    }

                }
            }
        });
        
        
        
        
        // Each format radio checks its price partner, and each price radio checks its format
        // partner. The matching selectX then sets the format, the texts and the confirm label.
        m4aRadio.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                log("rbM4a click");
                priceGroup.check(R.id.rbM4aPrice);
                selectM4a();
            }

        });
        
        m4aPriceRadio.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                log("rbM4aPrice click");
                formatGroup.check(R.id.rbM4a);
                selectM4a();
            }

        });
        
        mp3Radio.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                priceGroup.check(R.id.rbMp3Price);
                log("rbMp3 click");
                selectMp3();
            }

        });
        
        mp3PriceRadio.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                formatGroup.check(R.id.rbMp3);
                selectMp3();
            }

        });
        
        wavRadio.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                priceGroup.check(R.id.rbWavPrice);
                selectWav();
            }

        });
        
        wavPriceRadio.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                formatGroup.check(R.id.rbWav);
                selectWav();
            }

        });
        
        hdPriceRadio.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                formatGroup.check(R.id.rbHd);
                selectHd();
            }

        });
        
        hdRadio.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                priceGroup.check(R.id.rbHdPrice);
                selectHd();
            }

        });
        
        
        // Play button toggles between start and pause
        playButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The original player's playing state picks the branch: both players are paused or
                // both are started, and the icon changes to match.
                try {

                    if (originalPlayer.isPlaying()) {
                        if(originalPlayer!=null){
                            new PlayerCommandTask().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    "PAUSE", "ORIGINAL");
                            new PlayerCommandTask().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    "PAUSE", "MASTER");

                            playButton.setImageResource(R.drawable.play_black);
                        }
                    } else {
                        // Resume playback
                        if(originalPlayer!=null){
                            new PlayerCommandTask().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    "START", "ORIGINAL");
                            new PlayerCommandTask().executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR,
                                    "START", "MASTER");

                            playButton.setImageResource(R.drawable.pause_black);
                        }
		    }
                } catch (IllegalStateException isex) {
                    isex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(isex);
                }

            }
            
        });
        
        
        powerButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v){
                
                // Runs the same toggle that startPlayback's timer runs once after five seconds, on
                // the UI thread, with this activity passed in.
                runOnUiThread(new PreviewVolumeToggle(Preview.this));
            }
            
        });
        
        
    }// End of onCreate()

    @Override
    public void onBackPressed(){
        // Texts for the leave-confirmation dialog come from resources.
        String title = context.getResources().getString(R.string.go_back_question);
        String message = context.getResources().getString(R.string.go_back_message);
        String no = context.getResources().getString(R.string.no);
        String yes = context.getResources().getString(R.string.yes);
        MessageDialog dialog = new MessageDialog(context);
        
        // The two-button dialog needs a title, a message and at least one button label. Otherwise
        // only the message is shown, in a processing dialog.
        if (title.length() > 0 && message.length() > 0
                && (no.length() > 0 || yes.length() > 0)) {
            dialog.showGenericDialog(title, message, no, yes, "", true);
        } else {
            dialog.showProcessingDialog(message, true);
        }
        
        dialog.listener = new MessageDialog.DialogListener() {
            // onYesClick only closes the dialog and playback goes on; onNoClick is the path that
            // leaves the screen.
            @Override
            public void onYesClick(Dialog dialog, View v) {
                dialog.dismiss();
            }

            @Override
            public void onMaybeClick(Dialog dlg, View v) {}

            @Override
            public void onNoClick(Dialog dialog, View v) {
                // Clears the pending ticker first so it stops redrawing. The code then closes both
                // dialogs, stops both players, blocks the ticker and finishes.
                uiHandler.removeCallbacksAndMessages(null);
                
                dialog.dismiss();
                if (bufferingDialog.isShowing()) {
                    bufferingDialog.dismiss();
                }

                new PlayerCommandTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "STOP", "ORIGINAL");
                new PlayerCommandTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        "STOP", "MASTER");

                finished = true;
                FirebaseCrashlytics.getInstance().setCustomKey("action", "After back Click: On Finish()");
                finish();
            }
        };
    }


    /**
     * Progress is only read when a drag ends, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, 
            boolean fromUser) {  

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The ticker is paused during a drag so it does not move the thumb under the finger.
        uiHandler.removeCallbacks(progressTicker);
    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {

        // Removed again so that the postDelayed below leaves a single ticker in the queue.
        uiHandler.removeCallbacks(progressTicker);

        int duration = originalPlayer.getDuration();
        // Convert the seek bar percentage to whole seconds, then to milliseconds
        int totalSeconds = duration / 1000;
        // Converts the 0 to 100 bar into whole seconds. For a 185,400 ms track at progress 50: 185
        // seconds, 0.5 * 185 = 92.5, cast to 92, so the seek goes to 92,000 ms.
        int currentPosition = (int) (sb.getProgress() / 100.0 * totalSeconds) * 1000;

        seekPosition = currentPosition;

        // Both players seek together to seekPosition, which is set just above.
        playerSync.startSync(originalPlayer, masteredPlayer, "SEEK");

        if (!finished) {
            uiHandler.postDelayed(progressTicker, 100);
        }  

    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // The ticker would otherwise repost itself after the screen is gone.
        uiHandler.removeCallbacksAndMessages(null);
        // Both players are always created in onCreate, so both are released here, under the lock
        // the queued STOP commands take.
        synchronized (this) {
            originalPlayer.release();
            masteredPlayer.release();
        }
    }


    /**
     * Runs one player command off the UI thread. command[0] is START, PAUSE, STOP, SEEK or
     * COMPLETION, and command[1] is ORIGINAL or anything else for the mastered player. Callers use
     * THREAD_POOL_EXECUTOR, so the tasks for the two players can run in parallel instead of one
     * after the other.
     */
    public class PlayerCommandTask extends AsyncTask<String, Void, Void> {

        @Override
        public Void doInBackground(String... command) {

            int seekTo;

            switch (command[0]) {
                case "START":
                    if (command[1].equals("ORIGINAL")) {
                        originalPlayer.start();
                    } else {
                        masteredPlayer.start();
                    }
                    break;
                case "PAUSE":
                    if (command[1].equals("ORIGINAL")) {
                        originalPlayer.pause();
                    } else {
                        masteredPlayer.pause();
                    }
                    break;
                case "STOP":
                    // A stop that runs after onDestroy released the players is skipped, as stop
                    // throws on a released player and release has already stopped it.
                    synchronized (Preview.this) {
                        if (isDestroyed()) {
                            break;
                        }
                        if (command[1].equals("ORIGINAL")) {
                            originalPlayer.stop();
                        } else {
                            masteredPlayer.stop();
                        }
                    }
                    break;
                case "SEEK":
                    // SEEK takes a third argument, parsed as a position in milliseconds.
                    seekTo = Integer.parseInt(command[2]);
                    if (command[1].equals("ORIGINAL")) {
                        originalPlayer.seekTo(seekTo);
                    } else {
                        masteredPlayer.seekTo(seekTo);
                    }
                    // SEEK falls through and restarts the track from the beginning
                case "COMPLETION":
                    // COMPLETION pauses, rewinds and restarts one player, then falls into default,
                    // which only breaks.
                    if (command[1].equals("ORIGINAL")) {
                        originalPlayer.pause();
                        originalPlayer.seekTo(0);
                        originalPlayer.start();
                    } else {
                        masteredPlayer.pause();
                        masteredPlayer.seekTo(0);
                        masteredPlayer.start();
                    }
                default:
                    break;
            }

            return null;
        }

    }

    /**
     * The HD and wav choices never show the free warning. The confirm label reads save when the
     * catalog includes the format, and order otherwise.
     */
    public void selectHd(){
        format = "hd";
        
        if (productCatalog.isIncluded("hd")) {
            confirmButton.setText(getResources().getString(R.string.save));
        } else {
            confirmButton.setText(getResources().getString(R.string.order));
        }
        
        freeWarning.setVisibility(View.GONE);
        titleText.setText(R.string.hd_quality);
        descriptionText.setText(R.string.hd_quality_desc);
        bitrateText.setText("24bit/48Khz");
    }

    /**
     * For m4a and mp3, the free warning is shown when the format is not included, and hidden when
     * it is.
     */
    public void selectM4a(){
        format = "m4a";
        if (productCatalog.isIncluded("m4a")) {
            freeWarning.setVisibility(View.GONE);
            confirmButton.setText(getResources().getString(R.string.save));
        } else {
            freeWarning.setVisibility(View.VISIBLE);
            confirmButton.setText(getResources().getString(R.string.order));
        }
        titleText.setText(R.string.mobile_optimized);
        descriptionText.setText(R.string.mobile_optimized_desc);
        bitrateText.setText("160Kbps");
    }

    public void selectMp3(){
        format = "mp3";
        if (productCatalog.isIncluded("mp3")) {
            freeWarning.setVisibility(View.GONE);
            confirmButton.setText(getResources().getString(R.string.save));
        } else {
            freeWarning.setVisibility(View.VISIBLE);
            confirmButton.setText(getResources().getString(R.string.order));
        }
        titleText.setText(R.string.web_optimized);
        descriptionText.setText(R.string.web_optimized_desc);
        bitrateText.setText("320Kbps");
    }

    public void selectWav(){
        format = "wav";
        if (productCatalog.isIncluded("wav")) {
            confirmButton.setText(getResources().getString(R.string.save));
        } else {
            confirmButton.setText(getResources().getString(R.string.order));
        }
        freeWarning.setVisibility(View.GONE);
        titleText.setText(R.string.cd_quality);
        descriptionText.setText(R.string.cd_quality_desc);
        bitrateText.setText("16bit/44.1Khz");
    }

    /**
     * Called from the second onPrepared. It starts both players, closes the buffering dialog,
     * shows the pause icon, reads the duration for the ticker, starts the ticker unless finished
     * is set, and schedules the one-time toggle.
     */
    public void startPlayback() {

        new PlayerCommandTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                "START", "ORIGINAL");
        new PlayerCommandTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                "START", "MASTER");

        // The buffering dialog shown in onCreate closes when playback starts.
        if(bufferingDialog.isShowing()){
            bufferingDialog.dismiss();
        }
        playButton.setImageResource(R.drawable.pause_black);
        // Read after both players are prepared, so the ticker divides by the real length of the
        // original track.
        trackDuration = originalPlayer.getDuration();
        
        if (!finished) {
            uiHandler.postDelayed(progressTicker, 100);
        }
        

        // The TimerTask runs on the timer's own thread, which is why the toggle goes through
        // runOnUiThread. The timer is cancelled after its one run, which ends that thread.
        Timer timer = new Timer();
        // Fires once, 5000 ms after playback starts.
        timer.schedule(new TimerTask(){
            @Override
            public void run(){
                if (firstTick){
                    runOnUiThread(new PreviewVolumeToggle(Preview.this));
                }
                firstTick = false;
                timer.cancel();
            }
            
        }, 5000);

    }

    // Readying MediaPlayers
    public void prepareTracks(String originalUrl, String masteredUrl, 
            MediaPlayer mp1, MediaPlayer mp2){
        
        // mp1 = Original, mp2 = Mastered
        try {
            // Cleared before either prepareAsync call so the two onPrepared calls from this
            // preparation pair up.
            bothPrepared = false;
            mp1.reset();
            mp1.setDataSource(originalUrl);
            // The original plays at 0.8 and the mastered track is muted, so at the start only the
            // original is heard while both run.
            mp1.setVolume(0.8f, 0.8f);
            mp1.prepareAsync();
            mp2.reset();
            mp2.setDataSource(masteredUrl);
            mp2.setVolume(0.0f, 0.0f);
            mp2.prepareAsync();

            // The bar works as a percentage, which matches the math in the ticker and in
            // onStopTrackingTouch.
            seekBar.setProgress(0);
            seekBar.setMax(100);

        } catch (IllegalArgumentException | IllegalStateException | IOException iaex) {
            iaex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(iaex);
        }
    }


    /**
     * Writes the current page values into masterItem before it is serialized: format, six tags, a
     * derived name and loudness. Both tags fields must be set by then.
     */
    public void applyMasterData() {
        loudness = loudnessFragment.loudness;
        metaTags = tagsFragment.collectTags();

        masterItem.format = format;
        masterItem.metadata.songName = metaTags[0];
        masterItem.metadata.artist = metaTags[1];
        masterItem.metadata.album = metaTags[2];
        masterItem.metadata.albumArtist = metaTags[3];
        masterItem.metadata.composer = metaTags[4];
        masterItem.metadata.art = metaTags[5];
        
        // With a song name and an artist, the name becomes "artist - song", so artist Band and
        // song Intro give "Band - Intro". A song name alone becomes the name. In every other case
        // the name is left as it was.
        if (!metaTags[0].isEmpty() && !metaTags[1].isEmpty()) {
            masterItem.name = metaTags[1] + " - " + metaTags[0];
        } else if (!metaTags[0].isEmpty()) {
            masterItem.name = metaTags[0];
        }
        masterItem.info.loudness = loudness;
    }
    
    /**
     * Reposts itself every 100 ms until its callbacks are removed. While finished is set or the
     * player is paused, it keeps showing the last stored position. An IllegalStateException from
     * the player returns before the repost and ends the chain.
     */
    public Runnable progressTicker = new Runnable(){

        @Override
        public void run(){
            String secondsString;
            try{
                // Displaying the total Progress time
                if (!finished && originalPlayer.isPlaying()){
                    currentPosition = originalPlayer.getCurrentPosition();
                }

            } catch (IllegalStateException ex){
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
                return;
            }
            
            // Split the position into hours, minutes and seconds
            int hours = (int) (currentPosition / (1000 * 60 * 60));
            // For 3,725,000 ms this gives hours 1, remainder 125,000, minutes 2 and seconds 5, so
            // the label reads 1:2:05, and the hour part is left out when hours is 0.
            long remainder = currentPosition % (1000 * 60 * 60);
            int minutes = (int) remainder / (1000 * 60);
            int seconds = (int) (remainder % (1000 * 60) / 1000);
            secondsString = seconds < 10 ? "0" + seconds : "" + seconds;

            currentTimeText = (hours > 0 ? hours + ":" : "") + minutes + ":" + secondsString;

            durationLabel.setText(currentTimeText);

            // Track progress update
            long currentSeconds = (int) (currentPosition / 1000);
            long totalSeconds = (int) (trackDuration / 1000);
            // Whole seconds are compared. At 92 of 185 seconds the ratio is 49.7%, truncated to 49
            // on the 0 to 100 bar.
            int progress = (int) (((double) currentSeconds) / totalSeconds * 100.0);
            // Updating progress bar
            seekBar.setProgress(progress);

            uiHandler.postDelayed(this, 100);

        }
    
    };
    

    /**
     * Titles and pages share one order: loudness, equalizer, tags. getItem returns the activity's
     * own fragment fields rather than building new ones.
     */
    public class PreviewPagerAdapter extends FragmentPagerAdapter {
        
        public PreviewPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        
        @Override
        public int getCount() {
            // Three pages, all within the offscreen limit set in onCreate.
            return 3;
        }
        
        @Override
        public CharSequence getPageTitle(int position){
            switch(position){
                case 0:
                    return getResources().getString(R.string.loudness);
                case 1:
                    return getResources().getString(R.string.eq);
                case 2:
                    return getResources().getString(R.string.tags);
                default:
                    return null;         
            }
	}

        @Override
        public Fragment getItem(int position) {
            // Pages in the order of the titles above.
            switch (position) {
                case 0:
                    return loudnessFragment;
                case 1:
                    return equalizerFragment;
                default:
                    return tagsFragment;
            }
        }
        
    }
    
    
    /**
     * Issues one command to two players at nearly the same moment. Each call makes a new two-party
     * CyclicBarrier and two threads; each thread waits at the barrier until the other arrives,
     * then acts on its player. startSync returns at once, without waiting for either thread.
     */
    public class PlaybackSync {
       
        public void startSync(MediaPlayer mp1, MediaPlayer mp2,
                String command){
            CyclicBarrier gate = new CyclicBarrier(2);
            Thread t1 = new Thread(new SyncRunnable(gate, 
                    mp1, command));
            Thread t2 = new Thread(new SyncRunnable(gate,
                    mp2, command));
            t1.start();
            t2.start();
        }
        
        // Class SyncRunnable
        public class SyncRunnable implements Runnable {
            
            public String command;
            public MediaPlayer mediaPlayer;
            public final CyclicBarrier gate;
            
            public SyncRunnable(CyclicBarrier gate,MediaPlayer mediaPlayer,
                    String command){
                this.gate = gate;
                this.mediaPlayer = mediaPlayer;
                this.command = command;
            }

            @Override
            public void run() {
                try{
                    // If the wait is interrupted or the barrier breaks, the exception is recorded
                    // and the command still runs.
                    gate.await();
                } catch (InterruptedException | BrokenBarrierException ibex){
                    ibex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ibex);
                }

                switch (command){
                    case "START":
                        mediaPlayer.start();
                        break;
                    case "PAUSE":
                        mediaPlayer.pause();
                        break;
                    case "STOP":
                        mediaPlayer.stop();
                        break;
                    case "SEEK":
                        // Reads the outer seekPosition at the moment this thread runs, not at the
                        // moment startSync was called.
                        mediaPlayer.seekTo(seekPosition);
                        break;
                    default:
                }
            }
        }
    }
    
    public void showUpdateIcon(){
        // Acts only while upToDate is on: the first change after loading or after an update's reply.
        if (upToDate){
            // Swaps the send icon for the update icon, so the next tap posts an update instead of
            // opening the send dialog.
            sendFab.setImageDrawable(getResources().getDrawable(R.drawable.update));
            upToDate = false;
        }
    }
    
    /**
     * Writes a debug log line under the SoundStudio tag, with a Preview prefix on the message.
     */
    public final void log(String msg) {
            Log.d("SoundStudio", "Preview######" + msg);
    }

}// End of Preview Class
