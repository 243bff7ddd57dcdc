package eu.torveren.client4jira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The app's start, with Robolectric doing the host's part: starts the REST stand-in, launches the
 * real Launcher, follows it to the first screen and writes screenshots to target/screenshots/.
 * Run: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(HttpsRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // ACRA in DIALOG mode would end this JVM on an uncaught exception: here it only logs.
        ACRA.getErrorReporter().setEnabled(false);
        StubServer server = StubServer.start();
        // The vendor host and crash form (mapped to 127.0.0.1 by the run's hosts file) need 80/443.
        if (!server.listenOutsideHosts()) {
            System.out.println("ports 80/443 are taken: the vendor host does not answer");
        }
        System.out.println("REST stand-in at " + server.url());
        try {
            Robolectric.buildActivity(Launcher.class).setup();
            // The daily version check and message download that the Launcher started.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
            // At most 200 waits of 100 ms, about 20 s; the run goes on without the answers, and
            // the next line reports them as missing.
            for (int i = 0; i < 200 && !(prefs.contains("new_version_checked") && prefs.contains("last_messages_download")); i++) {
                Thread.sleep(100);
            }
            System.out.println("version check: " + prefs.getString("new_version_name", "no answer")
                    + "; developer messages: " + (prefs.contains("last_messages_download") ? "downloaded" : "no answer"));
            Activity welcome = startNext(Welcome.class);
            screenshot(welcome, "1-welcome");
            // The click picks the profile, then ok(null) confirms it as the button would, with no
            // view.
            welcome.findViewById(R.id.profile_relaxed).performClick();
            ((Welcome) welcome).ok(null);
            Activity accounts = startNext(AccountList.class);
            screenshot(accounts, "2-account-list");
            screenshot(startNext(AccountSetup.class), "3-account-setup");
        } finally {
            server.stop();
        }
    }

    /** Starts, as the host would, the next activity that the app asked for, after skipping others. */
    public static Activity startNext(Class<? extends Activity> type) {
        Intent intent;
        // Started activities of other classes are skipped; the loop ends only on the asked type,
        // or fails once the queue is empty.
        do {
            // Idling first lets starts posted to the main looper reach the queue before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                throw new AssertionError("the app did not start " + type.getSimpleName());
            }
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        // The found intent is passed on, so the activity sees its extras.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Work posted during setup runs before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Draws the activity's window into target/screenshots/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // With the class's qualifiers of 360 x 640 dp at xhdpi (2 px per dp), this is about 720 x
        // 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/" + name + ".png");
        // The mkdirs result is ignored; if the directory cannot be made, the FileOutputStream
        // below throws.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen " + activity.getClass().getSimpleName() + " -> " + png);
        return png;
    }
}
