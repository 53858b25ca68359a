package lorsadex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.api.FileUploadTask;
import app.handlers.ApiUtils;
import app.net.HttpPostClient;
import app.web.HttpGetClient;
import backend.Backend;

/** Starts the backend replacement once, resets it before each test and offers the waits the screens need. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static Backend server;
    public static final String PASSWORD = "secret1";

    @Before
    public void startBackend() throws Exception {
        if (server == null) {
            server = new Backend(8443);
            server.start();
        }
        server.reset();
        // The material bars' manager is a static singleton: a bar of an earlier test, whose timeout
        // went with that test's main looper, would stay "current" and hold back this test's bars.
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class, "lorsadex.app.com.squareup.picasso");
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds, while the app's requests reach the backend. */
    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Has the screens' background tasks run one at a time, as AsyncTask runs them, where a test can wait for them. */
    public static ThreadPoolExecutor trackTasks() {
        ThreadPoolExecutor tasks = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return tasks;
    }

    /** Holds the screens' background tasks until the test runs them with runAll(). */
    public static PausedExecutorService heldTasks() {
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        return tasks;
    }

    /** Waits until the tracked tasks started so far have run and their replies have reached the screen. */
    public static void waitForTasks(ThreadPoolExecutor tasks) {
        waitUntil("the background tasks", () -> tasks.getCompletedTaskCount() == tasks.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one and returns that intent. */
    public static Intent waitForStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil("an activity started from " + activity.getLocalClassName(),
                () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Every text shown in the activity's windows' view tree, the snackbar's included. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Waits until a text appears in the activity. */
    public static void waitForText(Activity activity, String text) {
        waitUntil("\"" + text + "\" on screen, seen " + texts(activity.getWindow().getDecorView()),
                () -> texts(activity.getWindow().getDecorView()).contains(text));
    }

    /** Registers and activates an account on the backend; returns the login reply's api object. */
    public static JSONObject account(String username) throws Exception {
        String url = context().getString(R.string.app_url) + "/wp-json/master/";
        registered(username);
        new HttpGetClient().get(server.activationLink(username), null);
        String[] login = new HttpPostClient().post(url + "login/",
                new JSONObject().put("username", username).put("password", PASSWORD), null);
        return new JSONObject(login[1]).getJSONObject("api");
    }

    /** An active account whose token the app holds, as after a login. */
    public static JSONObject signedIn(String username) throws Exception {
        JSONObject api = account(username);
        context().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit()
                .putString("bearer", api.getString("token")).putString("user_id", api.getString("user_id"))
                .putString("username", username).putString("email", username + "@example.com").apply();
        return api;
    }

    /** Logs in through the Login screen, which keeps what its reply carries, until it opens the next screen. */
    public static void logIn(String username) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(username);
        ((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
        login.findViewById(R.id.ibLogin).performClick();
        waitForStarted(login);
    }

    /** Registers an account on the backend and leaves it inactive, as before its link is opened. */
    public static void registered(String username) throws Exception {
        new HttpPostClient().post(context().getString(R.string.app_url) + "/wp-json/master/register/",
                new JSONObject().put("first_name", username).put("user_login", username).put("user_email", username + "@example.com")
                        .put("user_pass", PASSWORD).put("terms", "on"), null);
    }

    /** The server's account of that username. */
    public static Backend.User user(String username) {
        return server.users.values().stream().filter(u -> u.login.equals(username)).findFirst().get();
    }

    /** The server's copy of a master of the first account. */
    public static JSONObject held(int id) {
        return server.users.values().iterator().next().masters.get(id);
    }

    /** Lets a few seconds of the screen's clock pass, so a shown message bar times out before the next. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** A 16-bit mono PCM WAV, a square wave whose RMS level is dbfs (what the backend measures). */
    public static byte[] wav(double dbfs) {
        int n = 8000;
        short s = (short) Math.round(32768 * Math.pow(10, dbfs / 20));
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) b.putShort((short) (i % 2 == 0 ? s : -s));
        return b.array();
    }

    /** An unpaid order for a plan, sent as the app's checkout sends it after a saved address; returns its id. */
    public static int unpaidPlanOrder(JSONObject api, int variationId) throws Exception {
        String url = context().getString(R.string.app_url) + "/wp-json/master/", token = api.getString("token");
        JSONObject billing = new JSONObject().put("first_name", "Ann").put("last_name", "Lee").put("country", "ES");
        new HttpPostClient().post(url + "edit_customer/", new JSONObject().put("customer",
                new JSONObject().put("billing_address", billing).put("currency", "EUR")), token);
        JSONObject item = new JSONObject().put("variation_id", variationId).put("product_id", 2167);
        new HttpPostClient().post(url + "cart/", item, token);
        return new JSONObject(new HttpPostClient().post(url + "checkout/", item, token)[1]).getInt("order_id");
    }

    /**
     * A master of the signed-in user, uploaded as the app uploads a picked track. "pending" stays as
     * uploaded; "mastering" and "private" are then sent on a free master, and "private" fetched twice,
     * as the app's polls do, until the server has finished it. Returns the master's ID.
     */
    public static int master(String username, String track, String status) throws Exception {
        String token = ApiUtils.getToken(context());
        FileUploadTask upload = new FileUploadTask(ApiUtils.getUrl("upload", context()), new ByteArrayInputStream(new byte[2048]), token, track);
        upload.callback = new FileUploadTask.UploadCallback() {
            public void onResult(JSONObject result) {}
            public void onProgress(Integer... values) {}
        };
        int id = upload.doInBackground().getJSONObject("master").getInt("ID");
        if (status.equals("pending")) return id;
        server.grantFreeMaster(username);
        new HttpPostClient().post(ApiUtils.getUrl("send-delay", context()), new JSONObject().put("ID", id), token);
        for (int i = 0; status.equals("private") && i < 2; i++) new HttpGetClient().get(ApiUtils.getUrl("get", context()), token);
        return id;
    }
}
