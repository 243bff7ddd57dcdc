/*
 * Tests drive the app's sync through the entry points the system uses: boot and schedule
 * broadcasts, the sync adapter binder, connectivity broadcasts and the launcher activity. Each
 * test sets preferences, then checks the results in Robolectric's shadow alarm manager and content
 * resolver, in the provider's tables, in shared preferences and in the test server's request log.
 * The static helpers all work on the one Robolectric application, so preferences and rows persist
 * only within a test. localTimeNow changes the default time zone, and the @After method puts it
 * back.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.provider.ActivityStreamEntryTable;
import eu.torveren.client4jira.provider.AttachmentTable;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.JiraAuthenticatorService;
import eu.torveren.client4jira.provider.JiraSyncService;
import eu.torveren.client4jira.provider.LinkFilterIssueContract;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.WorklogTable;
import eu.torveren.client4jira.service.FileDownloadService;

/** Sync account and schedule, the sync adapter, reconnects and housekeeping, from their system entry points. */
public class SyncJobsTest extends AppHarness {

    /**
     * The account and authority that periodic syncs, sync requests and the account list are looked
     * up under; if they differed from what the app registers, those lookups would come back empty.
     */
    static final String AUTHORITY = "eu.torveren.client4jira.provider.JiraClientProvider";
    static final Account ACCOUNT = new Account("Client4Jira", "eu.torveren.client4jira");
    /**
     * Captured when the test instance is built, before any test body can call localTimeNow.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void bootAddsSyncAccountAndPeriodicSyncAndQuietPeriodAlarmSendsSync() throws Exception {
        // Binding with the authenticator action must return the framework's authenticator binder,
        // or the account manager could not use the service.
        IBinder authenticator = Robolectric.setupService(JiraAuthenticatorService.class)
                .onBind(new Intent("android.accounts.AccountAuthenticator"));
        assertEquals("android.accounts.IAccountAuthenticator", authenticator.getInterfaceDescriptor());

        // The interval is read as in the loop below: the last digit is a unit index and the rest
        // is a number, so "150" is 15 with unit 0, which is 900 seconds.
        prefs().edit().putBoolean(pk(R.string.pk_sync_enabled), true).putString(pk(R.string.pk_sync_interval), "150").commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertArrayEquals(new Account[] {ACCOUNT}, AccountManager.get(app()).getAccountsByType(ACCOUNT.type));
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, AUTHORITY));
        // Periodic sync periods are in seconds, so 15 minutes is 900.
        assertEquals(15 * 60, ContentResolver.getPeriodicSyncs(ACCOUNT, AUTHORITY).get(0).period);

        // Inside a quiet period the next sync is an alarm at its end, which sends SYNC.
        Calendar end = Calendar.getInstance();
        // The end is rounded to a whole minute because the quiet period is stored as hour and
        // minute only; otherwise the alarm time would not match to the millisecond.
        end.add(Calendar.HOUR_OF_DAY, 1);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        // The window runs from an hour ago to the end time, so the current time falls inside it.
        quietPeriod(hourMinute(Calendar.getInstance(), -1), hourMinute(end, 0));
        broadcast(new Intent("eu.torveren.client4jira.SCHEDULE_SYNC"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(end.getTimeInMillis(), alarm.triggerAtTime);
        // Broadcasting the pending intent's saved intent stands in for the alarm going off; its
        // receiver must then request exactly one sync.
        broadcast(shadowOf(alarm.operation).getSavedIntent());
        assertEquals(1, ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY, true).syncRequests);
    }

    @Test
    public void scheduleRulesQuietPeriodOverMidnightPeriodFormsAndSyncOff() {
        // At 23:30, a window from 22:00 to 7:00 crosses midnight, so its end falls on the next
        // day.
        localTimeNow(23, 30);
        prefs().edit().putBoolean(pk(R.string.pk_sync_enabled), true).commit();
        quietPeriod("22:0", "7:0");
        broadcast(new Intent("eu.torveren.client4jira.SCHEDULE_SYNC"));
        Calendar tomorrowSeven = Calendar.getInstance();
        tomorrowSeven.add(Calendar.DAY_OF_MONTH, 1);
        tomorrowSeven.set(Calendar.HOUR_OF_DAY, 7);
        tomorrowSeven.set(Calendar.MINUTE, 0);
        tomorrowSeven.set(Calendar.SECOND, 0);
        tomorrowSeven.set(Calendar.MILLISECOND, 0);
        // Calendar.getInstance uses the zone picked by localTimeNow, so "tomorrow at 7:00" is
        // computed in the same local time as the app's schedule.
        assertEquals(tomorrowSeven.getTimeInMillis(), alarms().getNextScheduledAlarm().triggerAtTime);
        // Inside the window the alarm replaces the periodic sync.
        assertTrue(ContentResolver.getPeriodicSyncs(ACCOUNT, AUTHORITY).isEmpty());

        // Outside the window: a periodic sync, the interval in the XML default's form ("2h") or
        // TimePeriodPref's (number and unit index, "21").
        quietPeriod("7:0", "22:0");
        for (String interval : new String[] {"2h", "21"}) {
            prefs().edit().putString(pk(R.string.pk_sync_interval), interval).commit();
            broadcast(new Intent("eu.torveren.client4jira.SCHEDULE_SYNC"));
            // "2h" and "21" (2 with unit index 1) must both come out as 7200 seconds.
            assertEquals(interval, 7200, ContentResolver.getPeriodicSyncs(ACCOUNT, AUTHORITY).get(0).period);
        }

        // With sync switched off, the schedule broadcast must clear both the periodic sync and any
        // alarm.
        prefs().edit().putBoolean(pk(R.string.pk_sync_enabled), false).commit();
        broadcast(new Intent("eu.torveren.client4jira.SCHEDULE_SYNC"));
        assertTrue(ContentResolver.getPeriodicSyncs(ACCOUNT, AUTHORITY).isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void manualSyncRefreshesStarredFiltersActivityProjectsAndStarredIssues() throws Exception {
        long account = addServer("alice", "alice123");
        long filter = filterId("My open issues");
        // Starring the filter and the project chooses what the manual sync below refreshes.
        AppUtils.setStarred(app(), ContentUris.withAppendedId(FilterTable.CONTENT_URI, filter), true);
        long alpha = projectId("ALPHA");
        AppUtils.setStarred(app(), ContentUris.withAppendedId(ProjectTable.CONTENT_URI, alpha), true);
        prefs().edit().putBoolean(pk(R.string.pk_sync_activity_streams), true)
                .putBoolean(pk(R.string.pk_jira_download_attachments), true).commit();
        // An attachment is uploaded to the test server first, so the sync has one to store and
        // later download.
        HttpURLConnection upload = request("alice", "POST", "issue/BETA-1/attachments", null);
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = upload.getOutputStream()) {
            // ISO-8859-1 writes each character of this ASCII body as exactly one byte.
            out.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"shot.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\nPNG\r\n--b--\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        assertEquals(200, upload.getResponseCode());

        sync(true);
        // Sorted by position_in_filter, the keys follow the server's result order for the filter.
        assertEquals(Arrays.asList("BETA-1", "ALPHA-2"), column(
                ContentUris.withAppendedId(ProviderView.FILTERED_ISSUES.uri, filter), "key", null, "position_in_filter"));
        // Only the starred filter was synced, so no other filter has issue links.
        assertEquals(0, count(LinkFilterIssueContract.CONTENT_URI, "filter_id<>" + filter));
        assertTrue(count(ActivityStreamEntryTable.CONTENT_URI, "project_id=" + alpha) > 0);
        // The project sync time is kept in the "LOCAL" preferences file; it is saved here to check
        // the week rule at the end.
        long projectsSynced = app().getSharedPreferences("LOCAL", 0).getLong("last_sync_projects", 0);
        assertTrue(projectsSynced > 0);
        assertEquals(2, count(ProjectTable.CONTENT_URI, "account_id=" + account + " AND last_refresh>0"));
        assertTrue(prefs().getLong(pk(R.string.pk_last_sync), 0) > 0);
        // The default is true, so this only passes if the sync actually wrote false.
        assertFalse(prefs().getBoolean("missed_last_sync", true));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "eu.torveren.client4jira.app.widget.DATA_REFRESHED".equals(i.getAction())));
        // The pass ends by downloading the stored issues' attachments.
        Intent download;
        // Other services may have been started first; those are skipped until the download intent
        // is reached.
        do {
            download = shadowOf(app()).getNextStartedService();
        } while (!"eu.torveren.client4jira.download_all_attachments".equals(download.getAction()));
        // The intent service runs its intent on the test thread, but the file itself may arrive
        // later, so the row is polled.
        Robolectric.buildIntentService(FileDownloadService.class, download).create().handleIntent();
        waitFor(() -> count(AttachmentTable.CONTENT_URI, "downloaded=1 AND filename='shot.png'") == 1);

        // A starred issue is fetched again; projects wait for a week.
        Uri beta1 = issueUri("BETA-1");
        AppUtils.setStarred(app(), beta1, true);
        ContentValues stale = new ContentValues();
        stale.put("name", "stale");
        // The local name is overwritten so the next assertion can only pass if the sync fetched
        // the starred issue again.
        app().getContentResolver().update(beta1, stale, null, null);
        sync(true);
        JsonObject fields = server.issue("BETA-1").getAsJsonObject("fields");
        assertEquals(fields.get("summary").getAsString(), column(beta1, "name", null, null).get(0));
        // Unchanged timestamp: the second sync, run well within a week, left projects alone.
        assertEquals(projectsSynced, app().getSharedPreferences("LOCAL", 0).getLong("last_sync_projects", 0));
    }

    @Test
    public void automaticSyncKeepsToSyncSwitchAllowedDaysNetworkAndQuietPeriod() throws Exception {
        addServer("alice", "alice123");
        AppUtils.setStarred(app(), ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId("My open issues")), true);
        // Baseline count of search requests, to tell whether later automatic syncs reached the
        // server.
        int searches = searches();

        // Sync is not yet enabled, so the automatic run does nothing and no sync time is written.
        sync(false);
        assertEquals(0, prefs().getLong(pk(R.string.pk_last_sync), 0));

        // Today's weekday in the "don't bother" set blocks automatic syncs for the whole day.
        prefs().edit().putBoolean(pk(R.string.pk_sync_enabled), true)
                .putStringSet(pk(R.string.pk_sync_dont_bother),
                        Collections.singleton(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))))
                .commit();
        sync(false);
        assertEquals(0, prefs().getLong(pk(R.string.pk_last_sync), 0));

        // Wi-Fi only, on mobile data: the sync is missed and recorded as such.
        prefs().edit().remove(pk(R.string.pk_sync_dont_bother)).putBoolean(pk(R.string.pk_sync_wifi), true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        sync(false);
        assertTrue(prefs().getBoolean("missed_last_sync", false));
        // A sync missed for the network still records its time along with the missed flag.
        assertTrue(prefs().getLong(pk(R.string.pk_last_sync), 0) > 0);

        // In a quiet period the schedule is rebuilt instead.
        network(ConnectivityManager.TYPE_WIFI);
        Calendar now = Calendar.getInstance();
        // The window spans from an hour before to an hour after now.
        quietPeriod(hourMinute(now, -1), hourMinute(now, 1));
        sync(false);
        // Default true, so this checks that the flag was written false rather than left unset.
        assertFalse(prefs().getBoolean("missed_last_sync", true));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream()
                .anyMatch(i -> "eu.torveren.client4jira.SCHEDULE_SYNC".equals(i.getAction())));
        // No search request means the quiet-period run did not sync.
        assertEquals(searches, searches());

        // A manual sync runs regardless.
        sync(true);
        // Manual extras bypass the switch, days, network and quiet-period checks.
        assertEquals(searches + 1, searches());
    }

    @Test
    public void reconnectSendsQueuedCommentsAndWorklogsAndCatchesUpMissedSync() throws Exception {
        addServer("alice", "alice123");
        AppUtils.setStarred(app(), ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId("My open issues")), true);
        sync(true);
        long issue = ContentUris.parseId(issueUri("ALPHA-2"));
        ContentValues comment = new ContentValues();
        comment.put("issue_id", issue);
        comment.put("body", "Sent after reconnect");
        // queued=1 with jira_id 0 marks a comment not yet sent to the server.
        comment.put("queued", 1);
        comment.put("jira_id", 0);
        app().getContentResolver().insert(CommentTable.CONTENT_URI, comment);
        ContentValues worklog = new ContentValues();
        worklog.put("issue_id", issue);
        // jira_id 0 marks the worklog as unsent; the wait below checks that no row with jira_id at
        // or below zero is left.
        worklog.put("jira_id", 0);
        worklog.put("time_spent", "1h 30m");
        worklog.put("comment", "Offline work");
        app().getContentResolver().insert(WorklogTable.CONTENT_URI, worklog);
        // Sending worklogs on reconnect is enabled, and the missed flag makes the reconnect catch
        // up with a sync.
        prefs().edit().putBoolean(pk(R.string.pk_wifi_reconnect_send_worklogs), true)
                .putBoolean("missed_last_sync", true).commit();

        // Without EXTRA_NO_CONNECTIVITY the broadcast is handled as a network coming up.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(1, ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY, true).syncRequests);
        assertFalse(prefs().getBoolean("missed_last_sync", true));
        // Comments and worklogs are sent asynchronously, so the test polls until both queues are
        // empty.
        waitFor(() -> count(CommentTable.CONTENT_URI, "queued=1") == 0 && count(WorklogTable.CONTENT_URI, "jira_id<=0") == 0);
        JsonObject fields = server.issue("ALPHA-2").getAsJsonObject("fields");
        assertTrue(fields.getAsJsonObject("comment").toString().contains("Sent after reconnect"));
        assertTrue(fields.getAsJsonObject("worklog").toString().contains("Offline work"));
    }

    @Test
    public void reconnectRulesNoConnectivityBurstsAndSyncSwitch() {
        prefs().edit().putBoolean("missed_last_sync", true).putBoolean(pk(R.string.pk_wifi_reconnect_sync), false).commit();
        // A loss of connectivity is ignored entirely: not even the handled time is recorded.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals(0, prefs().getLong("pk_last_connectivity_changed", 0));

        // This change is handled (its time is stored), but with reconnect sync off the missed flag
        // stays set and no sync is requested.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long handled = prefs().getLong("pk_last_connectivity_changed", 0);
        assertNotEquals(0, handled);
        assertTrue(prefs().getBoolean("missed_last_sync", false));
        assertEquals(0, ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY, true).syncRequests);

        // Within 20 s of the last handled change nothing is done.
        prefs().edit().putBoolean(pk(R.string.pk_wifi_reconnect_sync), true).commit();
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The stored time is unchanged, showing this broadcast was dropped rather than handled.
        assertEquals(handled, prefs().getLong("pk_last_connectivity_changed", 0));
        assertEquals(0, ShadowContentResolver.getStatus(ACCOUNT, AUTHORITY, true).syncRequests);
    }

    @Test
    public void launcherHousekeepingRemovesIssuesOutsideFiltersAndOrphansKeepingStarred() throws Exception {
        long account = addServer("alice", "alice123");
        AppUtils.setStarred(app(), ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId("My open issues")), true);
        sync(true);
        // ALPHA-9 belongs to no filter and is not starred, so housekeeping should delete it;
        // ALPHA-8 is starred and should survive.
        long loose = insertIssue(account, "ALPHA-9", false);
        long starred = insertIssue(account, "ALPHA-8", true);
        ContentValues orphan = new ContentValues();
        // No issue has id 999, so this comment is an orphan.
        orphan.put("issue_id", 999);
        orphan.put("body", "orphan");
        app().getContentResolver().insert(CommentTable.CONTENT_URI, orphan);
        File attachments = AppUtils.getAttachmentCacheDir(app());
        // One cache directory per issue key: BETA-1 stays in the filter, ALPHA-9 is about to lose
        // its issue, and GONE-1 never had one.
        for (String key : new String[] {"BETA-1", "ALPHA-9", "GONE-1"}) {
            assertTrue(new File(attachments, key).mkdirs());
            assertTrue(new File(attachments, key + "/file.txt").createNewFile());
        }
        prefs().edit().putBoolean("welcome_screen_displayed", true)
                .putLong("new_version_checked", System.currentTimeMillis())
                .putLong("last_messages_download", System.currentTimeMillis()).commit();

        Robolectric.buildActivity(Launcher.class).setup();
        // Housekeeping runs in the background and stores last_housekeeping when finished, so the
        // test polls for that.
        waitFor(() -> prefs().getLong("last_housekeeping", 0) > 0);
        assertEquals(0, count(IssueTable.CONTENT_URI, "_id=" + loose));
        assertEquals(1, count(IssueTable.CONTENT_URI, "_id=" + starred));
        // The starred filter's two links (BETA-1 and ALPHA-2) remain.
        assertEquals(2, count(LinkFilterIssueContract.CONTENT_URI, null));
        assertEquals(0, count(CommentTable.CONTENT_URI, "issue_id=999"));
        // Only BETA-1's directory is left, because the other two keys have no issue after
        // housekeeping.
        assertArrayEquals(new String[] {"BETA-1"}, attachments.list());

        // Turning off keep-starred and clearing the timestamp makes the next launch run
        // housekeeping again, this time without sparing starred issues.
        prefs().edit().putBoolean(pk(R.string.pk_jira_keep_starred), false).putLong("last_housekeeping", 0).commit();
        Robolectric.buildActivity(Launcher.class).setup();
        waitFor(() -> prefs().getLong("last_housekeeping", 0) > 0);
        assertEquals(0, count(IssueTable.CONTENT_URI, "_id=" + starred));
        assertEquals(2, count(LinkFilterIssueContract.CONTENT_URI, null));
    }

    // ---- helpers

    static Application app() {
        // The application Robolectric created for the current test.
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Preference keys are string resources, so keys are looked up through the application.
     */
    static String pk(int res) {
        return app().getString(res);
    }

    static ShadowAlarmManager alarms() {
        // Shadow of the system alarm manager, for reading the alarms the app scheduled.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Runs one sync as the sync manager does: binds JiraSyncService and starts the sync on its
     * binder (a system caller), then waits until it and the filter syncs it queued are done.
     */
    static void sync(boolean manual) throws Exception {
        // The service keeps one adapter per process; each test has a new application.
        Field adapter = JiraSyncService.class.getDeclaredField("syncAdapter");
        // The field is private and static, so reflection is needed to clear it; after that, the
        // bind below builds an adapter for this test's application.
        adapter.setAccessible(true);
        adapter.set(null, null);
        IBinder binder = Robolectric.setupService(JiraSyncService.class).onBind(new Intent("android.content.SyncAdapter"));
        Bundle extras = new Bundle();
        if (manual) {
            // Manual plus expedited is how a user-requested sync arrives; without them the run
            // follows the automatic-sync rules.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        }
        AtomicReference<SyncResult> done = new AtomicReference<>();
        // The calling uid is the system's only for startSync and is set back right after, so later
        // binder calls in the test run as the app.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            // The adapter's heartbeats need no response here.
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                // onFinished may arrive on the adapter's thread; the AtomicReference makes the
                // result visible to the polling thread.
                done.set(result);
            }
        }, AUTHORITY, ACCOUNT, extras);
        ShadowBinder.setCallingUid(Process.myUid());
        waitFor(() -> done.get() != null);
        // Finishing the adapter is not enough: filter syncs it queued may still be running, so
        // each filter id is polled until none is syncing.
        waitFor(() -> column(FilterTable.CONTENT_URI, "_id", null, null).stream()
                .noneMatch(id -> SyncManager.isFilterSyncing(Long.parseLong(id))));
    }

    static void network(int type) {
        // Makes a connected network of the given type (Wi-Fi or mobile) the active one.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    static void quietPeriod(String from, String to) {
        // Both ends are stored as "H:M" strings.
        prefs().edit().putString(pk(R.string.pk_sync_quiet_from), from).putString(pk(R.string.pk_sync_quiet_to), to).commit();
    }

    /** The time "H:M" as TimePreference stores it, hours from the given time. */
    static String hourMinute(Calendar time, int hours) {
        // A clone is shifted so that the caller's Calendar is left unchanged.
        Calendar c = (Calendar) time.clone();
        c.add(Calendar.HOUR_OF_DAY, hours);
        // Minutes are not zero-padded: 7:05 becomes "7:5", the same form as "22:0" above.
        return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
    }

    /** Picks the default time zone in which it is now hour:minute. */
    static void localTimeNow(int hour, int minute) {
        // Minutes since UTC midnight, from 0 to 1439.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // The wanted local minute minus the UTC minute, reduced to 0 through 1439. Example: at UTC
        // 10:00 (600), asking for 23:30 (1410) gives 810.
        long offset = ((hour * 60 + minute - utcMinute) % 1440 + 1440) % 1440;
        // Offsets over 12 hours become negative, keeping the zone between -12 and +12 hours; the
        // 810 above becomes -630 minutes, and 10:00 minus 10:30 is 23:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > 720 ? offset - 1440 : offset) * 60000, "test"));
    }

    /**
     * Returns one column of every matching row as strings, in the given order; callers parse ids
     * from these.
     */
    static List<String> column(Uri uri, String column, String selection, String order) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(uri, new String[] {column}, selection, null, order)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /**
     * Number of rows matching the selection, with all columns queried.
     */
    static int count(Uri uri, String selection) {
        try (Cursor c = app().getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    static long filterId(String name) {
        // The first filter with that name; if there is none, get(0) throws and the test fails.
        return Long.parseLong(column(FilterTable.CONTENT_URI, "_id", "name='" + name + "'", null).get(0));
    }

    static long projectId(String key) {
        return Long.parseLong(column(ProjectTable.CONTENT_URI, "_id", "key='" + key + "'", null).get(0));
    }

    static Uri issueUri(String key) {
        return ContentUris.withAppendedId(IssueTable.CONTENT_URI,
                Long.parseLong(column(IssueTable.CONTENT_URI, "_id", "key='" + key + "'", null).get(0)));
    }

    private long insertIssue(long account, String key, boolean star) {
        // A minimal issue row: just account, key and star flag.
        ContentValues issue = new ContentValues();
        issue.put("account_id", account);
        issue.put("key", key);
        issue.put("star", star);
        return ContentUris.parseId(app().getContentResolver().insert(IssueTable.CONTENT_URI, issue));
    }

    private int searches() {
        // Counts search POSTs in the server's log, which tells whether a sync reached the server.
        return (int) server.requestLog().stream().filter(r -> r.startsWith("POST /rest/api/latest/search")).count();
    }
}
