package eu.torveren.client4jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.DocumentBuilderFactory;

import eu.torveren.client4jira.lib.AppUtils;

/** Help, what's new and developer messages; the version check and the new version notice. */
public class AppInfoJobsTest extends AppHarness {

    /** Listens for www.appvendor.example on 127.0.0.1:443, polling while another run holds the port. */
    private void vendorHost() throws InterruptedException {
        // Retries for five minutes, 200 ms apart, which is about 1500 binds before the test fails.
        long end = System.currentTimeMillis() + 300_000;
        while (true) {
            try {
                server.listen(443, true);
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("port 443 stays taken", e);
                }
                Thread.sleep(200);
            }
        }
    }

    private static SharedPreferences prefs() {
        return AppUtils.getDefaultPreferences(org.robolectric.RuntimeEnvironment.getApplication());
    }

    /** Opens the page that the Settings entry with this key shows. */
    private static WebView open(String key) {
        Settings settings = start(Settings.class, new Intent());
        // The press must start HtmlDisplay; startNext fails if the app starts no such activity.
        SettingsJobsTest.click((SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.main_content), key);
        return (WebView) startNext(HtmlDisplay.class).findViewById(R.id.html_display_web);
    }

    private static String messagesPage() {
        // The messages page arrives through loadData, not a URL, so its HTML is read from the last
        // load data.
        return shadowOf(open("pk_listen_dev_messages")).getLastLoadData().data;
    }

    @Test
    public void helpWhatsNewAndTheDownloadedDeveloperMessagesShowFromSettings() throws Exception {
        vendorHost();
        Robolectric.buildActivity(Launcher.class).setup();
        // A non-zero download time means the messages are stored before their page is opened.
        waitFor(() -> prefs().getLong("last_messages_download", 0) > 0);

        assertEquals("file:///android_asset/help_login.xhtml", shadowOf(open("pk_listen_help")).getLastLoadedUrl());
        assertEquals("file:///android_asset/log.xhtml", shadowOf(open("pk_listen_whats_new")).getLastLoadedUrl());
        String page = messagesPage();
        assertTrue(page, page.contains("<h3>2015-03-01 Version 1.1 is out</h3>Bug fixes and a CSV export."));
        assertTrue(page, page.contains("<h3>2015-01-15 Welcome</h3>"));
    }

    @Test
    public void helpPagesShipAsWellFormedAssets() throws Exception {
        for (HelpPage page : HelpPage.values()) {
            // Entries with an empty fileName have no asset to check. Any other asset that is not
            // well-formed XML makes parse throw, and the test fails.
            if (!page.fileName.isEmpty()) {
                try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(page.fileName)) {
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                }
            }
        }
    }

    /** Starts the app a day after the daily task's last run, and waits until the task is done. */
    private static void launchADayAfter(String lastRun, BooleanSupplier done) {
        // A last-run time of 0 lies more than a day in the past, so the Launcher treats the task
        // as due.
        prefs().edit().putLong(lastRun, 0L).commit();
        Robolectric.buildActivity(Launcher.class).setup();
        waitFor(done);
    }

    private static boolean started(Class<?> type) {
        Intent next;
        // Each call removes one queued intent. Intents of other classes, or with no component, are
        // dropped on the way, and false means the queue ran empty.
        while ((next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewerVersionIsAnnouncedOnTheNextStartAndLaterClosesIt() throws Exception {
        vendorHost();
        // The check stores version code 2 from the vendor host's version.json; the notice itself
        // needs the next start.
        launchADayAfter("new_version_checked", () -> prefs().getInt("new_version_code", 0) == 2);
        Robolectric.buildActivity(Launcher.class).setup();
        NewVersion notice = startNext(NewVersion.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 1.1 is available.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void updateOpensTheStoreAndNoNewerVersionIsNoNotice() throws Exception {
        vendorHost();
        launchADayAfter("new_version_checked", () -> prefs().getInt("new_version_code", 0) == 2);
        Robolectric.buildActivity(Launcher.class).setup();
        NewVersion notice = startNext(NewVersion.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notice.isFinishing());
        // The positive button starts a VIEW intent for the store page, whose data ends with the
        // package id.
        Intent store = shadowOf(notice).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=eu.torveren.client4jira"));

        // The installed version (code 1) is the newest: no notice.
        server.putVendorFile("version.json", "{\"versionCode\": 1, \"versionName\": \"1.0\"}");
        // Waiting for code 1 proves the check overwrote the stored 2 before the next start is
        // tested.
        launchADayAfter("new_version_checked", () -> prefs().getInt("new_version_code", 0) == 1);
        started(NewVersion.class); // what the earlier starts asked for
        // With the stored code equal to the installed 1, this start must ask for no NewVersion.
        Robolectric.buildActivity(Launcher.class).setup();
        assertFalse(started(NewVersion.class));
    }

    @Test
    public void onlyMessagesNewerThanTheLastReadAreFlaggedAndA404ClearsThem() throws Exception {
        vendorHost();
        // The first download marks what is there as read, without a flag.
        launchADayAfter("last_messages_download", () -> prefs().contains("last_message_read"));
        // The mark is the date of the newest message, 2015-03-01, which the first test also sees
        // on the messages page.
        assertEquals("2015-03-01", prefs().getString("last_message_read", null));
        assertFalse(prefs().getBoolean("show_messages", false));

        // A message dated 2015-06-01 is newer than the read mark 2015-03-01, so the next download
        // sets show_messages.
        server.putVendorFile("messages.json", "[{\"date\": \"2015-06-01\", \"header\": \"Widgets\", \"body\": \"<p>New widget</p>\"},"
                + " {\"date\": \"2015-03-01\", \"header\": \"Version 1.1 is out\", \"body\": \"Bug fixes.\"}]");
        launchADayAfter("last_messages_download", () -> prefs().getBoolean("show_messages", false));
        // The next start shows them, and reading them clears the flag.
        Robolectric.buildActivity(Launcher.class).setup();
        WebView shown = (WebView) startNext(HtmlDisplay.class).findViewById(R.id.html_display_web);
        assertTrue(shadowOf(shown).getLastLoadData().data.contains("<h3>2015-06-01 Widgets</h3><p>New widget</p>"));
        assertFalse(prefs().getBoolean("show_messages", false));
        assertEquals("2015-06-01", prefs().getString("last_message_read", null));

        // With messages.json set to null on the vendor host, the download must remove
        // last_message_read and the cached copy, and the page falls back to No messages.
        server.putVendorFile("messages.json", null);
        launchADayAfter("last_messages_download", () -> !prefs().contains("last_message_read"));
        assertFalse(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "messages.json").exists());
        assertTrue(messagesPage().contains("<body>No messages</body>"));
    }
}
