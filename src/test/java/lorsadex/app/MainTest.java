/*
 * Drives the Main activity under Robolectric with a signed-in user. Tabs swap the visible
 * fragment, the toolbar title and the menu, and a recreated activity comes back on the main tab.
 * Menu items and the update dialog start other screens or the store, logout clears the stored
 * data, and the rate prompt shows only when its stored launch count and dates allow. Each test
 * calls signedIn first, then launches or builds Main, and idles the main looper after clicks so
 * posted fragment work runs before anything is asserted.
 */
package lorsadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainTest extends AppTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to backdate the rate prompt's stored
     * times.
     */
    static final long DAY = 86400000L;

    static Main launch() {
        // setup() runs create, start and resume and lays out the views, so the views and fragments
        // exist when this returns.
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    static void tab(Main main, int id) {
        // Idling afterwards matters because the fragment switch is committed asynchronously, and
        // asserting without it would still see the previous tab.
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String title(Main main) {
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    @Test
    public void tabsSwitchFragmentTitleAndMenu() throws Exception {
        signedIn("ann");
        Main main = launch();
        assertEquals(context().getString(R.string.app_name), title(main));
        assertTrue(main.homeFragment.isVisible());
        // The main tab shows the upload action. The masters tab keeps the item but hides it, while
        // the account tab's menu lacks it entirely (findItem returns null) and offers logout
        // instead.
        assertTrue(main.menu.findItem(R.id.upload).isVisible());

        tab(main, R.id.nav_my_masters);
        assertEquals(context().getString(R.string.masters), title(main));
        assertTrue(main.mastersFragment.isVisible());
        assertFalse(main.homeFragment.isVisible());
        assertFalse(main.menu.findItem(R.id.upload).isVisible());

        tab(main, R.id.nav_account);
        assertEquals(context().getString(R.string.account), title(main));
        assertTrue(main.accountFragment.isVisible());
        assertFalse(main.mastersFragment.isVisible());
        assertNull(main.menu.findItem(R.id.upload));
        assertNotNull(main.menu.findItem(R.id.logout));

        tab(main, R.id.nav_main);
        assertEquals(context().getString(R.string.app_name), title(main));
        assertTrue(main.homeFragment.isVisible());
        assertFalse(main.accountFragment.isVisible());
        assertTrue(main.menu.findItem(R.id.upload).isVisible());
    }

    @Test
    public void recreatedOnTheMastersTabShowsTheMainTabAlone() throws Exception {
        signedIn("ann");
        // The controller is kept because recreate() needs it: it destroys the activity and builds
        // a new one from the saved state.
        org.robolectric.android.controller.ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        tab(controller.get(), R.id.nav_my_masters);
        Main main = controller.recreate().get();   // e.g. turned
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.homeFragment.isVisible());
        // The restored masters fragment still exists under its tag but stays hidden while the new
        // instance shows home. The following clicks check that the masters tab can still be
        // reached.
        assertFalse(main.getSupportFragmentManager().findFragmentByTag("masters").isVisible());
        tab(main, R.id.nav_my_masters);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("masters").isVisible());
        assertFalse(main.homeFragment.isVisible());
    }

    @Test
    public void uploadButtonTakesTheTapAfterTheAccountTabWasShown() throws Exception {
        signedIn("ann");
        // Granting read access up front lets the upload tap go straight to the chooser rather than
        // to a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Main main = launch();
        tab(main, R.id.nav_account);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the tabs' fades end
        tab(main, R.id.nav_main);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View button = main.homeFragment.ibUpload;
        int[] at = new int[2];
        button.getLocationInWindow(at);
        // Centre of the button in window coordinates: a 100 × 60 button at (40, 300) gives (90,
        // 330). The touch then goes through the decor view's hit testing, so a view still covering
        // the button would take the tap and no chooser would start.
        float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A real down/up pair is dispatched instead of performClick, so touch delivery runs as it
        // would for a user.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        signedIn("ann");
        Main main = launch();
        // The two arrays are parallel: the item at index i must open the screen at index i, so
        // they must keep the same order and length.
        int[] items = {R.id.support, R.id.faq, R.id.about, R.id.tos, R.id.dataPolicy, R.id.cookies};
        Class<?>[] screens = {Support.class, Faq.class, About.class, TermsOfService.class, DataPolicy.class, CookiesPolicy.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.rate);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate opens the store's market URI for the app package, and Main stays open.
        assertEquals("market://details?id=lorsadex.app", store.getDataString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void logoutClearsDataAndOpensLogin() throws Exception {
        signedIn("ann");
        Main main = launch();
        tab(main, R.id.nav_account);
        SharedPreferences subscription = context().getSharedPreferences("subscription", 0);
        // Waits until the account tab has fetched the plan and stored it. Without this, the
        // emptiness check after logout would pass trivially.
        waitUntil("the plan fetched and kept", () -> !subscription.getAll().isEmpty());
        shadowOf(main).clickMenuItem(R.id.logout);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout starts Login, finishes Main, and empties both the user_data and subscription
        // preference files.
        assertTrue(main.isFinishing());
        assertTrue(context().getSharedPreferences("user_data", 0).getAll().isEmpty());
        assertTrue(subscription.getAll().isEmpty());
    }

    @Test
    public void updateDialogOffersTheStoreOrExit() throws Exception {
        signedIn("ann");
        // The update flag in user_data makes Main show the update dialog as soon as it launches.
        context().getSharedPreferences("user_data", 0).edit().putBoolean("update", true).apply();
        Main main = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(context().getString(R.string.update_title)));
        dialog.findViewById(R.id.bUpdate).performClick();
        assertEquals("market://details?id=lorsadex.app", shadowOf(main).getNextStartedActivity().getDataString());
        // Update opens the store without closing the app; only Exit finishes the activity.
        assertFalse(main.isFinishing());
        dialog.findViewById(R.id.bExit).performClick();
        assertTrue(main.isFinishing());
    }

    /** The prompt of this launch, or null. */
    static AlertDialog ratePrompt(Main main) {
        // The lookup goes through the given activity's own fragment manager, so a prompt added
        // during an earlier launch is not found here.
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("rmmFragment");
        return prompt == null ? null : (AlertDialog) prompt.getDialog();
    }

    @Test
    public void ratePromptAfterEnoughLaunchesAndDaysThenReminderOrNever() throws Exception {
        PackageInfo store = new PackageInfo();
        // Registers a package under the store's name with the shadow package manager before any
        // launch, so the store appears installed.
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(context().getPackageManager()).installPackage(store);
        signedIn("ann");
        SharedPreferences rate = context().getSharedPreferences("rate_me", 0);
        long now = System.currentTimeMillis();
        // Each launch adds one to PREF_TOTAL_LAUNCH_COUNT, so starting at 4 this launch makes 5
        // (checked just below). With the first launch only one day back the prompt stays hidden;
        // backdating it four days lets it show.
        rate.edit().putInt("PREF_TOTAL_LAUNCH_COUNT", 4).putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", now - DAY).apply();
        assertNull("five launches but one day", ratePrompt(launch()));
        assertEquals(5, rate.getInt("PREF_TOTAL_LAUNCH_COUNT", 0));

        rate.edit().putLong("PREF_TIME_OF_ABSOLUTE_FIRST_LAUNCH", now - 4 * DAY).apply();
        AlertDialog prompt = ratePrompt(launch());
        assertTrue(prompt.isShowing());
        assertTrue(texts(prompt.getWindow().getDecorView()).contains(context().getString(R.string.rate_message)));
        // The neutral button closes the prompt without setting PREF_DONT_SHOW_AGAIN. The launch
        // straight after it is then too soon, and no prompt shows.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());
        assertFalse(rate.getBoolean("PREF_DONT_SHOW_AGAIN", false));
        assertNull("too soon after the last prompt", ratePrompt(launch()));

        // Setting 9 launches and 11 days since the last prompt brings the prompt back.
        rate.edit().putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 9).putLong("PREF_TIME_OF_LAST_PROMPT", now - 11 * DAY).apply();
        prompt = ratePrompt(launch());
        // The negative button sets PREF_DONT_SHOW_AGAIN, after which even 99 launches and 99 days
        // bring no prompt.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rate.getBoolean("PREF_DONT_SHOW_AGAIN", false));
        rate.edit().putInt("PREF_LAUNCHES_SINCE_LAST_PROMPT", 99).putLong("PREF_TIME_OF_LAST_PROMPT", now - 99 * DAY).apply();
        assertNull("never again", ratePrompt(launch()));
    }
}
