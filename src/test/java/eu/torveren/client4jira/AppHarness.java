package eu.torveren.client4jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.acra.ACRA;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import eu.torveren.client4jira.lib.reload.SyncManager;

import stubserver.StubServer;

/** Base of the job tests: the REST stand-in for each test, and the host's part of running screens. */
@RunWith(HttpsRunner.class)
public abstract class AppHarness {

    protected StubServer server;

    @Before
    public void startStandIn() throws Exception {
        // ACRA in DIALOG mode would end the test JVM on an uncaught exception.
        ACRA.getErrorReporter().setEnabled(false);
        server = StubServer.start();
    }

    /**
     * Lets the app's queued server calls and filter syncs end before the stand-in stops: a call cut
     * off by the stop would hold the serial task queue for the client's read timeout, and
     * SyncManager, one per process, would keep the filter ids that the next test reuses.
     */
    @After
    public void stopStandIn() {
        for (int round = 0; round < 3; round++) { // a finished task may queue the next (a refresh)
            AtomicBoolean done = new AtomicBoolean();
            // The no-op runs only after every task queued before it on the serial queue.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            // The serial executor hands its tasks to this pool, so no active thread means the last
            // task has ended.
            waitFor(() -> done.get() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        }
        Object manager = SyncManager.getInstance();
        // These private fields are read by reflection, so renaming them in SyncManager breaks this
        // wait.
        waitFor(() -> ReflectionHelpers.<Set<?>>getField(manager, "activeFilterIds").isEmpty()
                && ReflectionHelpers.<Set<?>>getField(manager, "activeRequests").isEmpty());
        server.stop();
    }

    /** Another user's request to the stand-in (password: the user name and "123"), sent. */
    protected HttpURLConnection request(String user, String method, String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/rest/api/latest/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + user + "123").getBytes(StandardCharsets.UTF_8)));
        if (json != null) {
            // setDoOutput must come before getOutputStream, which opens the connection.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    /** Runs the main looper until cond holds; tasks and loaders deliver from background threads. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // The condition is checked right after each idle, so a result delivered by main-looper
            // work passes without a sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop after about 20 s.
                fail("condition not met within 20 s");
            }
            try {
                // The short sleep gives background threads time to post their results to the main
                // looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the next activity of the given class that the app asked for. */
    public static <T extends Activity> T startNext(Class<T> type) {
        return type.cast(Start.startNext(type));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Delivers a broadcast as the system does, to each manifest receiver whose filter matches
     * (Robolectric registers none from a binary manifest).
     */
    public static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Each matching receiver gets a fresh instance, as a manifest receiver does.
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                        .onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the receivers posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a setting (boolean or text) under its R.string.pk_* key. */
    public static void setPref(int key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit();
        String k = RuntimeEnvironment.getApplication().getString(key);
        // Any value that is not a Boolean is cast to String, so other types throw
        // ClassCastException.
        if (value instanceof Boolean) e.putBoolean(k, (Boolean) value); else e.putString(k, (String) value);
        // commit writes synchronously, so the value is stored before the test goes on.
        e.commit();
    }

    /** Adds a server through AccountSetup as a user would, and returns its account id. */
    protected long addServer(String user, String password) {
        AccountSetup setup = start(AccountSetup.class, new Intent());
        ((EditText) setup.findViewById(R.id.account_setup_url)).setText(server.url());
        ((EditText) setup.findViewById(R.id.account_setup_username)).setText(user);
        ((EditText) setup.findViewById(R.id.account_setup_password)).setText(password);
        setup.save(null);
        // Waits until the screen finishes; a result other than RESULT_OK fails on the next line.
        waitFor(setup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        // Returns 0 if the result has no account_id.
        return shadowOf(setup).getResultIntent().getLongExtra("account_id", 0);
    }
}
