/*
 * Hosts three tab fragments behind a bottom navigation bar, hiding and showing them in one
 * container. It keeps the toolbar title and options menu in step with the current tab. On creation
 * it reads the "update" flag that Login saved: if set, a dialog offers the store page or exit;
 * otherwise it updates rating-prompt counters in the RateMeDialog preferences and may show a
 * RateMeFragment. The options menu leads to the file picker, the store page, the info screens and
 * logout, which clears stored user and subscription data and returns to Login.
 */
package lorsadex.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.handlers.AccountFragment;
import app.handlers.ApiUtils;
import app.handlers.MastersFragment;
import app.handlers.UploadFragment;
import app.logging.AppLog;

public class Main extends AppCompatActivity implements RateMeDialog.RateMeListener {
    public Context context;
    /**
     * Names the visible tab as "main", "masters" or "account"; the same strings are the fragment
     * tags and decide which menu onCreateOptionsMenu inflates.
     */
    public String currentTab="main";
    public boolean resumed;
    public BottomNavigationView bottomNavigation;
    public TextView titleView;
    public FragmentManager fragmentManager;
    /**
     * New instances are made with each activity, and the listener and onCreate replace them with
     * the tagged fragments found in the fragment manager where those exist.
     */
    public UploadFragment homeFragment = new UploadFragment();
    public AccountFragment accountFragment = new AccountFragment();
    public MastersFragment mastersFragment = new MastersFragment();
    public Menu menu;
    /**
     * True only on the masters tab; onPrepareOptionsMenu reads it to hide the upload item, and
     * every tab branch calls invalidateOptionsMenu so the menu is prepared again.
     */
    public boolean uploadHidden=false;
    public Boolean updateAvailable;
    public boolean shareAccepted, previewOpened, previewRequested;
    public BottomNavigationView.OnNavigationItemSelectedListener navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Each selection builds one transaction: the chosen tab is added under its tag the
            // first time or taken back from the manager later, the other two are hidden, and the
            // chosen one is shown, so tab fragments stay alive across switches.
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            switch (item.getItemId()) {
                case R.id.nav_my_masters:
                    uploadHidden =true;
                    invalidateOptionsMenu();
                    currentTab = "masters";
                    titleView.setText(getResources().getString(R.string.masters));
                    if (fragmentManager.findFragmentByTag("masters") == null) {
                        fragmentTransaction.add(R.id.frame_layout_main, mastersFragment, "masters");
                    } else {
                        mastersFragment = (MastersFragment) fragmentManager.findFragmentByTag("masters");
                    }
                    fragmentTransaction.hide(homeFragment);
                    fragmentTransaction.hide(accountFragment);
                    fragmentTransaction.show(mastersFragment);
                    break;
                case R.id.nav_account:
                    uploadHidden =false;
                    invalidateOptionsMenu();
                    currentTab = "account";
                    titleView.setText(getResources().getString(R.string.account));

                    if (fragmentManager.findFragmentByTag("account") == null) {
                        fragmentTransaction.add(R.id.frame_layout_main, accountFragment, "account");
                    } else {
                        accountFragment = (AccountFragment) fragmentManager.findFragmentByTag("account");
                    }
                    fragmentTransaction.hide(homeFragment);
                    fragmentTransaction.hide(mastersFragment);
                    fragmentTransaction.show(accountFragment);
                    break;
                // Any other item id falls through the empty default into the main case, so the
                // upload tab is the fallback.
                default:

                case R.id.nav_main:
                    uploadHidden =false;
                    invalidateOptionsMenu();
                    currentTab = "main";
                    titleView.setText(getResources().getString(R.string.app_name));
                    if (fragmentManager.findFragmentByTag("main") == null) {
                        fragmentTransaction.add(R.id.frame_layout_main, homeFragment, "main");
                    } else {
                        homeFragment = (UploadFragment) fragmentManager.findFragmentByTag("main");
                    }
                    fragmentTransaction.hide(accountFragment);
                    fragmentTransaction.hide(mastersFragment);
                    fragmentTransaction.show(homeFragment);
                    break;
            }

            // commit schedules the transaction rather than running it at once; returning true lets
            // the bar mark the tapped item as selected.
            fragmentTransaction.commit();
            return true;
        }
    };


    /**
     * When true at resume, onResume switches to the masters tab and resets it, so the switch
     * happens only once per setting.
     */
    public boolean selectMasters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The built-in title is turned off because titleView inside the toolbar shows the tab
        // name; a missing action bar is logged instead of crashing onCreate.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException e) {
            AppLog.logException(e,e);
        }
        Tracker mTracker = ((AnalyticsApplication) this.getApplication()).getTracker();
        mTracker.set("&cd", getResources().getString(R.string.title_activity_upload_to_server));
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        SharedPreferences userDataPrefs = getSharedPreferences("user_data", MODE_PRIVATE);
        // Written by Login from the login response; false when Login stored no "update" key.
        updateAvailable = userDataPrefs.getBoolean("update", false);
        context = this;
        resumed=true;
        fragmentManager = getSupportFragmentManager();

        titleView = (TextView) findViewById(R.id.toolbar_title);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(navigationListener);
        // A recreated activity gets its tabs back from the fragment manager; the new fields would
        // otherwise be hidden in their place while the restored tabs stay shown.
        if (fragmentManager.findFragmentByTag("masters") != null) mastersFragment = (MastersFragment) fragmentManager.findFragmentByTag("masters");
        if (fragmentManager.findFragmentByTag("account") != null) accountFragment = (AccountFragment) fragmentManager.findFragmentByTag("account");
        // Selecting the item runs navigationListener, so the first screen is built through the
        // same path as a tap, including the title and the menu state.
        bottomNavigation.setSelectedItemId(R.id.nav_main);


        // With an update flagged, the rating bookkeeping below is skipped entirely for this
        // launch.
        if (updateAvailable) {
            final Dialog dialog = new Dialog(context,R.style.MyDialogTheme);
            dialog.setContentView(R.layout.update_dialog);
            dialog.show();
            Button exitButton = (Button) dialog.findViewById(R.id.bExit);

            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exit finishes this activity; Update opens the store page for this package.
                    finish();
                }
            });

            Button updateButton = (Button) dialog.findViewById(R.id.bUpdate);

            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    // The market: scheme needs an app that handles it; when none does,
                    // ActivityNotFoundException is recorded and the same package id is opened on
                    // the store web page instead.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(anfe);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });

        } else {
            // These thresholds mean the first prompt needs at least 5 launches and 3 days since
            // the first recorded launch, and later prompts need both 10 launches and 10 days since
            // the last prompt.
            RateMeDialog rateMeDialog = new RateMeDialog(this);
            rateMeDialog.minLaunches = 5;
            rateMeDialog.minDays = 3;
            rateMeDialog.remindLaunches = 10;
            rateMeDialog.remindDays = 10;
            rateMeDialog.forceShow = false;
            rateMeDialog.listener = this;
            rateMeDialog.message = getResources().getString(R.string.rate_message);
            rateMeDialog.title = getResources().getString(R.string.rate_title);
            rateMeDialog.positiveText = getResources().getString(R.string.rate_yes);
            rateMeDialog.neutralText = getResources().getString(R.string.rate_later);
            rateMeDialog.negativeText = getResources().getString(R.string.rate_never);
            // Counters change only while "PREF_DONT_SHOW_AGAIN" is unset and the store package is
            // installed; forceShow is false, so without that package onCreate returns with nothing
            // counted.
            if (!rateMeDialog.preferences.getBoolean("PREF_DONT_SHOW_AGAIN", false)) {
                PackageManager packageManager = rateMeDialog.activity.getPackageManager();
                Boolean playStoreInstalled;
                try {
                    packageManager.getApplicationInfo("com.android.vending", 0);
                    playStoreInstalled = Boolean.TRUE;
                } catch (PackageManager.NameNotFoundException e) {
                    playStoreInstalled = Boolean.FALSE;
                }
                if (!playStoreInstalled) {
                    Log.d("RateMeMaybe", "No Play Store installed on device.");
                    if (!rateMeDialog.forceShow) {
                        return;
                    }
                }
                SharedPreferences.Editor editor = rateMeDialog.preferences.edit();
                // Each counted launch adds one to the total and to the count since the last
                // prompt; the first-launch time is set once, while it is still 0.
                int totalLaunchCount = rateMeDialog.preferences.getInt("PREF_TOTAL_LAUNCH_COUNT", 0) + 1;
                editor.putInt("PREF_TOTAL_LAUNCH_COUNT", totalLaunchCount);
                long now = System.currentTimeMillis();
                long firstLaunchTime = rateMeDialog.preferences.getLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", 0L);
                if (firstLaunchTime == 0L) {
                    editor.putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", now);
                    firstLaunchTime = now;
                }
                long lastPromptTime = rateMeDialog.preferences.getLong("PREF_TIME_OF_LAST_PROMPT", 0L);
                int launchesSinceLastPrompt = rateMeDialog.preferences.getInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 0) + 1;
                editor.putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", launchesSinceLastPrompt);
                // Prompt after enough launches and days; after a prompt, wait for the reminder thresholds
                if (totalLaunchCount >= rateMeDialog.minLaunches && now - firstLaunchTime >= rateMeDialog.minDays * DateUtils.DAY_IN_MILLIS) {
                    // Example: on the fifth launch, four days after the first, the outer test
                    // passes; if the last prompt was 12 launches but 6 days ago, 12 ≥ 10 holds but
                    // 6 < 10 days does not, so the counters are saved and no prompt appears. With
                    // lastPromptTime 0 this wait is skipped.
                    if (lastPromptTime != 0L && (launchesSinceLastPrompt < rateMeDialog.remindLaunches || now - lastPromptTime < rateMeDialog.remindDays * DateUtils.DAY_IN_MILLIS)) {
                        editor.apply();
                        return;
                    }
                    // The prompt time and the reset launch count are saved before checking for an
                    // existing dialog, so a prompt already on screen under "rmmFragment" still
                    // restarts the reminder wait.
                    editor.putLong("PREF_TIME_OF_LAST_PROMPT", now);
                    editor.putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 0);
                    editor.apply();
                    if (rateMeDialog.activity.getSupportFragmentManager().findFragmentByTag("rmmFragment") != null) {
                        return;
                    }
                    RateMeFragment rateMeFragment = new RateMeFragment();
                    // Null texts fall back to fixed English strings; here all texts come from
                    // resources, and any "%totalLaunchCount%" in the message becomes the stored
                    // total, which apply has already updated in memory.
                    String title = rateMeDialog.title == null
                            ? "Rate " + rateMeDialog.getApplicationName()
                            : rateMeDialog.title;
                    String message = rateMeDialog.message == null
                            ? "If you like using " + rateMeDialog.getApplicationName()
                            + ", it would be great if you took a moment to rate it in the Play Store. Thank you!"
                            : rateMeDialog.message.replace("%totalLaunchCount%",
                            String.valueOf(rateMeDialog.preferences.getInt("PREF_TOTAL_LAUNCH_COUNT", 0)));
                    String positiveText = rateMeDialog.positiveText == null ? "Rate it" : rateMeDialog.positiveText;
                    String neutralText = rateMeDialog.neutralText == null ? "Not now" : rateMeDialog.neutralText;
                    String negativeText = rateMeDialog.negativeText == null ? "Never" : rateMeDialog.negativeText;
                    rateMeFragment.icon = 0;
                    rateMeFragment.title = title;
                    rateMeFragment.message = message;
                    rateMeFragment.positiveText = positiveText;
                    rateMeFragment.neutralText = neutralText;
                    rateMeFragment.negativeText = negativeText;
                    rateMeFragment.rateMeDialog = rateMeDialog;
                    FragmentManager manager = rateMeDialog.activity.getSupportFragmentManager();
                    // Shown under the same tag checked above, so a second prompt is never stacked
                    // on an open one.
                    rateMeFragment.show(manager, "rmmFragment");
                    return;
                }
                // Reached when the first-prompt thresholds are not met; this saves the incremented
                // counters and the first-launch time.
                editor.apply();
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menu=menu;
        // The menu is chosen from currentTab when the system creates it: the upload menu on the
        // main and masters tabs, the account menu on the account tab.
        if (currentTab.equals("masters")||currentTab.equals("main")) {
            getMenuInflater().inflate(R.menu.menu_upload, menu);
        }else{
            getMenuInflater().inflate(R.menu.menu_account, menu);
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ApiUtils.log("On options Item Selected: ", item.getItemId() + "");

        switch (item.getItemId()) {
            case R.id.upload:
                // Upload first switches to the main tab, then calls openFilePicker on the tagged
                // main fragment only if the manager already holds it.
                bottomNavigation.setSelectedItemId(R.id.nav_main);

                if (fragmentManager.findFragmentByTag("main")!=null) {
                    homeFragment = (UploadFragment)fragmentManager.findFragmentByTag("main");
                    homeFragment.openFilePicker();
                }
                break;
            case R.id.rate:
                // Same store-app then web-page fallback as the update dialog in onCreate.
                final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    anfe.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(anfe);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                break;
            case R.id.tos:
                startActivity(new Intent(context, TermsOfService.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.dataPolicy:
                startActivity(new Intent(context, DataPolicy.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.cookies:
                startActivity(new Intent(context, CookiesPolicy.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.faq:
                startActivity(new Intent(context, Faq.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.about:
                startActivity(new Intent(context, About.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.support:
                startActivity(new Intent(context, Support.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

            case R.id.logout:
                //Clean User data
                SharedPreferences sharedPreferences = context.getSharedPreferences("user_data", MODE_PRIVATE);
                // Logout clears both the user and the subscription preference files before
                // starting Login, which clears "user_data" again itself; finish keeps Back from
                // returning to this screen.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.apply();
                //Clean Subscription data
                sharedPreferences = context.getSharedPreferences("subscription", MODE_PRIVATE);
                editor = sharedPreferences.edit();
                editor.clear();
                editor.apply();
                //Go to login
                Intent intentLogin = new Intent(context, Login.class);
                startActivity(intentLogin);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
                break;
        }

        // Every item, handled above or not, is also passed to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // resumed is false from onPause until onResume sets it to true again.
        resumed=false;
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        MenuItem uploadItem = menu.findItem(R.id.upload);
        // The null check covers menus that have no upload item.
        if (uploadItem != null) {
            uploadItem.setVisible(!uploadHidden);
        }
        return true;
    }

    @Override
    public void onResume() {
        ApiUtils.log("MAIN","ON RESUME");
        resumed=true;
        context=this;

        // Switching through setSelectedItemId runs navigationListener, so the title, menu and
        // fragments change just as they would for a tap.
        if (selectMasters) {
            selectMasters=false;
            bottomNavigation.setSelectedItemId(R.id.nav_my_masters);
        }
        super.onResume();
    }



}
