/*
 * Drives the settings screen the way a user would and checks what lands in the default
 * SharedPreferences, what the screen shows, and what follows from it. Preference rows are found
 * through the fragment's ListView adapter and tapped with performItemClick. Dialogs are confirmed
 * by ok(), which presses the latest dialog's positive button. The main looper is idled after each
 * step so listeners have run before the asserts. Other tests cover scheduling the periodic sync
 * through the broadcast receiver, exporting and importing settings and per-item states under a
 * password, and the statistics screen counting and clearing rows and cached files. Data comes from
 * TimeSheetJobsTest.serverWithIssues and direct content-provider writes.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.AttachmentTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.VersionTable;
import eu.torveren.client4jira.service.JiraBroadcastReceiver;

/** Settings: the preferences the code reads, the custom preferences, closing the screen; export and import; statistics. */
public class SettingsJobsTest extends AppHarness {

    /**
     * The provider authority that the periodic syncs of the app's sync account are read back
     * under.
     */
    private static final String AUTHORITY = "eu.torveren.client4jira.provider.JiraClientProvider";

    private static SettingsFragment fragment(Settings settings) {
        // The settings screen uses the platform fragment manager, not the support one, and hosts
        // its fragment in R.id.main_content.
        return (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The row of the preference with this key or title, scrolled into view as a user would. */
    private static View row(SettingsFragment f, String keyOrTitle) {
        // Each adapter item is a Preference, and positions follow the order the screen shows them
        // in.
        ListView list = (ListView) f.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference p = (Preference) adapter.getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                // setSelection scrolls the row into the visible range and the idle lays it out.
                // The child index is then the adapter position minus the first visible position;
                // at position 12 with position 9 first, it is child 3.
                list.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // A key or title missing from the screen fails at once instead of returning null.
        throw new AssertionError("no preference " + keyOrTitle);
    }

    /** Taps the row of the preference with this key or title. */
    static void click(SettingsFragment f, String keyOrTitle) {
        View row = row(f, keyOrTitle);
        ListView list = (ListView) row.getParent();
        // The row's position and id are read back from the list, so the click reaches the same
        // onItemClick path a tap takes.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // Runs the work the click posted, such as showing a dialog, before the caller looks for
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value the row of the preference shows beside its title. */
    private static String shown(SettingsFragment f, String key) {
        // R.id.value is the view the app's preference rows use to show the current value beside
        // the title.
        return ((TextView) row(f, key).findViewById(R.id.value)).getText().toString();
    }

    /**
     * Searches depth-first in child order and returns the first view of the type, or null when
     * there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's listener and anything it posts finish before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enablingSyncAndClosingSettingsSchedulesThePeriodicSync() {
        // setup takes the screen through create, start and resume.
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Tapping a check box preference toggles it. The preference starts unset, so this turns
        // sync on.
        click(fragment(settings), settings.getString(R.string.pk_sync_enabled));
        assertTrue(prefs.getBoolean(settings.getString(R.string.pk_sync_enabled), false));

        // The home button finishes the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // The host destroys the finished screen.
        assertTrue(settings.isFinishing());
        // The schedule broadcast is only looked for after pause, stop, destroy and an idle, so it
        // may be sent at any point of that teardown.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The host delivers the broadcast to the manifest's receiver.
        List<Intent> sent = shadowOf(settings.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so earlier ones do not matter here.
        assertEquals("eu.torveren.client4jira.SCHEDULE_SYNC", sent.get(sent.size() - 1).getAction());
        // The receiver is called directly with the sent intent.
        new JiraBroadcastReceiver().onReceive(settings.getApplication(), sent.get(sent.size() - 1));
        // Exactly one periodic sync must exist afterwards, not one per change.
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(AppUtils.getSyncAccount(), AUTHORITY);
        assertEquals(1, syncs.size());
        // The default interval "2h", stored by the screen as "21".
        assertEquals(7200, syncs.get(0).period);
    }

    @Test
    public void customPreferencesStoreWhatTheyShow() {
        // start opens the screen through the harness.
        Settings settings = start(Settings.class, new Intent());
        SettingsFragment f = fragment(settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Keys come from string resources, as the screen's own preferences do.
        String recent = settings.getString(R.string.pk_jira_recent), quietFrom = settings.getString(R.string.pk_sync_quiet_from),
                days = settings.getString(R.string.pk_sync_dont_bother),
                size = settings.getString(R.string.pk_jira_download_attachments_size);

        // Period: 3 days is stored as "3" and the unit index 2.
        click(f, recent);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.value)).setText("3");
        ((Spinner) dialog.findViewById(R.id.unit)).setSelection(2);
        ok();
        assertEquals("32", prefs.getString(recent, null));
        // The row shows the stored pair turned back into a number and a unit name.
        assertEquals("3 days", shown(f, recent));

        // Time of day: "H:M", shown in the locale's time format.
        click(f, quietFrom);
        // The time dialog has no fixed id here, so the picker is found by type in its window.
        TimePicker picker = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class);
        picker.setHour(22);
        picker.setMinute(5);
        ok();
        // The minute is stored without zero padding: 22 and 5 give "22:5", not "22:05".
        assertEquals("22:5", prefs.getString(quietFrom, null));
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 22);
        at.set(Calendar.MINUTE, 5);
        // The expected text uses the device's time format, so the check holds under 12-hour and
        // 24-hour locales.
        assertEquals(android.text.format.DateFormat.getTimeFormat(settings).format(at.getTime()), shown(f, quietFrom));

        // Days without sync: Calendar.DAY_OF_WEEK numbers; the summary names the days.
        click(f, days);
        ListView dayList = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A multi-choice list: positions 0 and 6 are checked one after the other.
        dayList.performItemClick(null, 0, 0);
        dayList.performItemClick(null, 6, 6);
        ok();
        MultiSelectListPreference daysPref = (MultiSelectListPreference) f.findPreference(days);
        CharSequence[] values = daysPref.getEntryValues(), names = daysPref.getEntries();
        // The stored set holds the entry values at the clicked positions, whatever those values
        // are.
        assertEquals(new HashSet<String>(Arrays.asList(values[0].toString(), values[6].toString())), prefs.getStringSet(days, null));
        // The summary joins the entry names with ", ", in list order.
        assertEquals(names[0] + ", " + names[6],
                ((TextView) row(f, days).findViewById(android.R.id.summary)).getText().toString());

        // A number: stored as typed and shown beside the title.
        click(f, size);
        ((android.preference.EditTextPreference) f.findPreference(size)).getEditText().setText("800");
        ok();
        // Stored as the typed string, not as a number.
        assertEquals("800", prefs.getString(size, null));
        assertEquals("800", shown(f, size));

        // The hint and default view buttons clear what they name, after a yes.
        prefs.edit().putBoolean("SHOW_HINT_FILTERS", false).putString("DEFAULT_VIEW", "{}").commit();
        click(f, settings.getString(R.string.pt_ui_show_all_hints));
        ok();
        assertFalse(prefs.contains("SHOW_HINT_FILTERS"));
        // Showing all hints removed the hint flag but left DEFAULT_VIEW alone.
        assertTrue(prefs.contains("DEFAULT_VIEW"));
        click(f, settings.getString(R.string.reset_views));
        ok();
        assertFalse(prefs.contains("DEFAULT_VIEW"));

        // A data usage profile rewrites many settings; the open screen shows the new values.
        CheckBoxPreference sync = (CheckBoxPreference) f.findPreference(settings.getString(R.string.pk_sync_enabled));
        // Sync is off before the profile is applied, so the profile's effect on the open screen
        // can be seen.
        assertFalse(sync.isChecked());
        click(f, settings.getString(R.string.set_data_usage_profile));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean(settings.getString(R.string.pk_sync_wifi), false));
        // Both the stored value and the visible check box change, so the open screen refreshed its
        // preferences.
        assertTrue(((CheckBoxPreference) f.findPreference(settings.getString(R.string.pk_sync_wifi))).isChecked());
        // The quiet period row shows the profile's value as text.
        assertEquals("4 hours", shown(f, settings.getString(R.string.pk_refresh_issues_quiet_period)));
    }

    /** Each setting the code reads, with the value the code falls back to when it is unset. */
    private static final String[] CODE_DEFAULTS = {
            "pk_sync_enabled=false", "pk_sync_interval=21", "pk_sync_wifi=false", "pk_sync_starred_only=true",
            "pk_sync_projects=true", "pk_sync_activity_streams=false", "pk_sync_issue_details=false",
            "pk_sync_issue_watchers=false", "pk_sync_issue_changelog=false", "pk_sync_notify=true",
            "pk_sync_notify_starred=true", "pk_sync_notify_watched=true", "pk_wifi_reconnect_sync=true",
            "pk_wifi_reconnect_send_comments=true", "pk_wifi_reconnect_send_worklogs=false",
            "pk_always_download_attachment=false", "pk_always_download_icon=false",
            "pk_refresh_issues=false", "pk_refresh_issue_detail=false", "pk_refresh_projects=false",
            "pk_refresh_project_content=false", "pk_refresh_activity_stream=false",
            "pk_refresh_issues_quiet_period=11", "pk_refresh_issue_detail_quiet_period=11",
            "pk_refresh_projects_quiet_period=11", "pk_refresh_project_content_quiet_period=11",
            "pk_refresh_activity_stream_quiet_period=11", "pk_jira_jql_resolution=OPEN",
            "pk_jira_download_attachments=false", "pk_jira_download_attachments_size=500",
            "pk_jira_download_images_only=true", "pk_jira_download_related_issues=false", "pk_jira_keep_starred=true",
            "pk_jira_starred_is_watched=false", "pk_jira_discussed_comments=3", "pk_jira_recent=142", "pk_jira_soon=142",
            "pk_query_filters_after_change=false", "pk_query_starred_filters_after_change=false",
            "pk_ui_theme=false", "pk_ui_buttons_on_top=false", "pk_ui_persistent_errors=false", "pk_ui_show_hints=true",
            "pk_ui_sliding_menu_back_enabled=true", "pk_ui_master_detail_portrait=true", "pk_ui_issue_detail_tabs=false",
            "pk_ui_use_webview=false", "pk_ui_default_screen_once=true", "pk_ui_skip_back_for_account=false",
            "pk_ui_drawer_navigation_order_by_key=true", "pk_ui_use_remote_filters_only=false",
            "pk_confirm_issue_delete=true", "pk_confirm_comment_delete=true", "pk_confirm_attachment_delete=true",
            "pk_confirm_link_delete=true", "pk_confirm_watcher_remove=true", "pk_confirm_worklog_delete=true",
            "pk_confirm_what_to_send_outbox=true", "pk_save_worklog_always=false"};

    @Test
    public void everySettingTheCodeReadsIsOnTheScreenWithTheCodesDefault() {
        Settings settings = start(Settings.class, new Intent());
        SettingsFragment f = fragment(settings);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        for (String entry : CODE_DEFAULTS) {
            // The split is at the first '='. None of the values contain one.
            String key = entry.substring(0, entry.indexOf('=')), value = entry.substring(entry.indexOf('=') + 1);
            Preference p = f.findPreference(key);
            assertTrue(key + " is not on the screen", p != null);
            // Booleans are check boxes, the rest are text.
            assertEquals(key, value.equals("true") || value.equals("false"), p instanceof CheckBoxPreference);
            // The defaults must already be stored in the preferences once the screen is opened. A
            // missing key gives String.valueOf(null), the text "null", and the check fails.
            assertEquals(key, value, String.valueOf(prefs.getAll().get(key)));
        }

        // The resolution choice shows the stored value.
        String resolution = settings.getString(R.string.pk_jira_jql_resolution);
        // The stored value OPEN is shown by its entry name.
        assertEquals("Open", f.findPreference(resolution).getSummary());
        click(f, resolution);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("RESOLVED", prefs.getString(resolution, null));
        assertEquals("Resolved", f.findPreference(resolution).getSummary());
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The column of the first row that matches, or null. */
    static String value(Uri table, String column, String selection, String... args) {
        // A null selection matches every row. Only the first row's value is read.
        try (Cursor c = resolver().query(table, new String[]{column}, selection, args, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Only "star" and "hidden" fit here. Any column other than star gets hidden_ts as its
     * timestamp column.
     */
    private static void set(Uri table, String column, String selection, String... args) {
        ContentValues values = new ContentValues();
        values.put(column, 1);
        values.put(column.equals("star") ? "starred_ts" : "hidden_ts", 1000L);
        // The selection must match exactly one row, or the assert fails.
        assertEquals(1, resolver().update(table, values, selection, args));
    }

    @Test
    public void exportedSettingsComeBackOnImportOnAnotherDevice() throws Exception {
        long accountId = TimeSheetJobsTest.serverWithIssues(this, "alice", "alice123", "My open issues");
        String account = String.valueOf(accountId);
        set(FilterTable.CONTENT_URI, "star", "account_id=? AND name=?", account, "Alpha UI");
        set(ProjectTable.CONTENT_URI, "hidden", "account_id=? AND key=?", account, "BETA");
        set(ComponentTable.CONTENT_URI, "star", "jira_id=?", "10000");
        set(VersionTable.CONTENT_URI, "hidden", "jira_id=?", "10012");
        // A local filter of alice's account tied to project ALPHA, to check that local filters are
        // exported too.
        ContentValues local = new ContentValues();
        local.put("account_id", accountId);
        local.put("local", 1);
        local.put("name", "Watched in Alpha");
        local.put("jql", "project = ALPHA AND watcher = currentUser()");
        local.put("url", "{\"projectKey\":\"ALPHA\",\"isWatching\":true}");
        local.put("project_id", Long.parseLong(value(ProjectTable.CONTENT_URI, "_id", "account_id=? AND key=?", account, "ALPHA")));
        resolver().insert(FilterTable.CONTENT_URI, local);

        Settings settings = start(Settings.class, new Intent());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Wi-Fi-only sync is turned on before export, so its return after import shows the
        // preferences travel in the file.
        click(fragment(settings), settings.getString(R.string.pk_sync_wifi));
        click(fragment(settings), "pk_listen_prefs_export");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("s3cret");
        ok();
        // The toast's wording after the prefix is not checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Settings exported to "));

        // The other device: no server, settings as installed.
        resolver().delete(AccountTable.CONTENT_URI, null, null);
        // commit clears the preferences synchronously before the import runs.
        prefs.edit().clear().commit();

        Welcome welcome = start(Welcome.class, new Intent());
        // Welcome's import button opens PreferencesImport; startNext takes that screen.
        welcome.importSettings(null);
        PreferencesImport importer = startNext(PreferencesImport.class);
        ((EditText) importer.findViewById(R.id.pref_import_password)).setText("s3cret");
        importer.importSettings(null);
        // The import screen finishes only after a successful import.
        waitFor(importer::isFinishing);

        // The re-created account may get a new id, so it is found by its user name and password
        // and used for the checks below.
        String imported = value(AccountTable.CONTENT_URI, "_id", "username=? AND password=?", "alice", "alice123");
        assertTrue(imported != null);
        assertEquals("1", value(FilterTable.CONTENT_URI, "star", "account_id=? AND name=?", imported, "Alpha UI"));
        assertEquals("1", value(ProjectTable.CONTENT_URI, "hidden", "account_id=? AND key=?", imported, "BETA"));
        // Components and versions have no account column, so they are matched through their
        // project's account.
        String projects = "project_id IN (SELECT _id FROM project WHERE account_id=?) AND jira_id=?";
        assertEquals("1", value(ComponentTable.CONTENT_URI, "star", projects, imported, "10000"));
        assertEquals("1", value(VersionTable.CONTENT_URI, "hidden", projects, imported, "10012"));
        assertEquals("project = ALPHA AND watcher = currentUser()",
                value(FilterTable.CONTENT_URI, "jql", "account_id=? AND local=1 AND name=?", imported, "Watched in Alpha"));
        // The Wi-Fi preference cleared above is back after the import.
        assertTrue(prefs.getBoolean(settings.getString(R.string.pk_sync_wifi), false));
    }

    private static void export(String password) {
        Settings settings = start(Settings.class, new Intent());
        click(fragment(settings), "pk_listen_prefs_export");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(password);
        ok();
    }

    /**
     * Opens a fresh import screen, sets the password and the add-servers box, runs the import and
     * idles.
     */
    private static PreferencesImport importWith(String password, boolean addServers) {
        PreferencesImport importer = start(PreferencesImport.class, new Intent());
        ((EditText) importer.findViewById(R.id.pref_import_password)).setText(password);
        ((CheckBox) importer.findViewById(R.id.pref_import_chk_servers)).setChecked(addServers);
        // Refreshing the server data is an option of adding servers only.
        assertEquals(addServers, importer.findViewById(R.id.pref_import_chk_refresh_metadata).isEnabled());
        importer.importSettings(null);
        shadowOf(Looper.getMainLooper()).idle();
        return importer;
    }

    @Test
    public void importRestoresStatesOfAKnownServerAndRefusesAWrongPassword() throws Exception {
        long accountId = TimeSheetJobsTest.serverWithIssues(this, "alice", "alice123", "My open issues");
        set(IssueTable.CONTENT_URI, "star", "key=?", "ALPHA-2");
        export("s3cret");

        // A wrong password: an error, and nothing changes.
        ContentValues unstar = new ContentValues();
        unstar.put("star", 0);
        // Unstars ALPHA-2 after the export, so a successful import can be seen to star it again.
        resolver().update(IssueTable.CONTENT_URI, unstar, "key=?", new String[]{"ALPHA-2"});
        PreferencesImport importer = importWith("wrong", true);
        assertFalse(importer.isFinishing());
        // Only the toast's first line is compared.
        assertEquals("Cannot import the settings file", ShadowToast.getTextOfLatestToast().split("\n")[0]);
        assertEquals("0", value(IssueTable.CONTENT_URI, "star", "key=?", "ALPHA-2"));

        // The server is known by URL and user: its issue is starred again, no second server.
        importer = importWith("s3cret", false);
        // Even with add-servers off, the import succeeds for a server already present.
        assertTrue(importer.isFinishing());
        assertEquals("1", value(IssueTable.CONTENT_URI, "star", "key=?", "ALPHA-2"));
        // group_concat over all account ids equals the one id, so there is exactly one account
        // row.
        assertEquals(String.valueOf(accountId), value(AccountTable.CONTENT_URI, "group_concat(_id)", null));

        // A password for a file saved without one: an error.
        export("");
        importer = importWith("s3cret", true);
        assertFalse(importer.isFinishing());
        assertEquals("Cannot import the settings file", ShadowToast.getTextOfLatestToast().split("\n")[0]);
    }

    private static String text(Statistics stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsCountRowsAndCacheAndClearIssuesAndDownloads() throws Exception {
        TimeSheetJobsTest.serverWithIssues(this, "alice", "alice123", "My open issues");
        // A downloaded attachment of ALPHA-2, as FileDownloadService leaves it.
        File file = new File(new File(AppUtils.getAttachmentCacheDir(RuntimeEnvironment.getApplication()), "ALPHA-2"), "log.txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[2048]);
        ContentValues attachment = new ContentValues();
        // The attachment row is marked downloaded and points at the file, so statistics count it
        // and clearing can remove it.
        attachment.put("issue_id", TimeSheetJobsTest.issueId("ALPHA-2"));
        attachment.put("jira_id", 10100);
        attachment.put("filename", "log.txt");
        attachment.put("downloaded", 1);
        attachment.put("local_file", file.getPath());
        resolver().insert(AttachmentTable.CONTENT_URI, attachment);

        Settings settings = start(Settings.class, new Intent());
        click(fragment(settings), settings.getString(R.string.pt_statistics));
        Statistics stats = startNext(Statistics.class);
        // "My open issues" brings ALPHA-2 and BETA-1, which has one comment.
        assertEquals("2", text(stats, R.id.stats_issues_value));
        assertEquals("1", text(stats, R.id.stats_comments_value));
        assertEquals("1", text(stats, R.id.stats_attachments_value));
        // The size is compared through the platform formatter, so it matches the screen's locale
        // formatting of 2048 bytes.
        assertEquals(Formatter.formatFileSize(stats, 2048), text(stats, R.id.stats_attachments_size_value));

        // Clearing needs a yes in its dialog. The waits cover work that finishes after the click.
        stats.clearAttachments(null);
        ok();
        waitFor(() -> !file.exists());
        waitFor(() -> text(stats, R.id.stats_attachments_size_value).equals(Formatter.formatFileSize(stats, 0)));
        // After clearing, the row stays but is no longer downloaded and has no local file.
        assertEquals("0", value(AttachmentTable.CONTENT_URI, "downloaded", "jira_id=?", "10100"));
        assertEquals(null, value(AttachmentTable.CONTENT_URI, "local_file", "jira_id=?", "10100"));

        // Clearing all issues needs a yes too. The counts update only after the deletion has run.
        stats.clearAll(null);
        ok();
        waitFor(() -> text(stats, R.id.stats_issues_value).equals("0"));
        // Their comments and attachments go with them.
        assertEquals("0", text(stats, R.id.stats_comments_value));
        assertEquals("0", text(stats, R.id.stats_attachments_value));
    }
}
