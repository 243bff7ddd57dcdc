/*
 * Checks the notifications a background sync posts and the list each one opens when tapped.
 * notifyingFilter sets up alice's server, a starred filter with its own notification, and the
 * preferences for a background sync. SyncJobsTest.sync(false) then runs the sync. Notifications
 * are read from the shadow NotificationManager by tag and id: -50 is the summary, -100 the watched
 * one, and 1 the filter's own. tap replays a notification's saved intent through Launcher and
 * returns the IssueList's list fragment, whose keys are then compared.
 */
package eu.torveren.client4jira;

import static eu.torveren.client4jira.SyncJobsTest.pk;
import static eu.torveren.client4jira.SyncJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.app.ListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;

/** Notifications after a background sync, and the list that a tap on each of them opens. */
public class NotificationJobsTest extends ListJobsHarness {

    @Test
    public void backgroundSyncNotifiesAndEachTapOpensItsList() throws Exception {
        long filter = notifyingFilter("My open issues");
        SyncJobsTest.sync(false);

        // The summary gives counts over all notifying sources. Its content intent opens the
        // changed issues.
        Notification summary = notification(-50);
        assertEquals("2 new issues; 2 changed issues", text(summary));
        // sorted drops duplicates and orders the keys, so this check holds whatever order the list
        // shows them in.
        assertEquals(Arrays.asList("ALPHA-2", "BETA-1"), sorted(tap(summary.contentIntent, "Changed issues")));
        // Opening the summary's list cancels the summary notification, so a second lookup finds
        // nothing.
        assertNull(notification(-50));

        Notification watched = notification(-100);
        assertEquals("1 watched issue updated", text(watched));
        assertEquals(Collections.singletonList("BETA-1"), keys(tap(watched.contentIntent, "Watched issues")));

        Notification own = notification(1);
        // The filter's title joins the filter name with the account's name from the account table.
        assertEquals("My open issues (" + accountName() + ")", own.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 new issues", text(own));
        // The expected keys are the filter's own rows, in position_in_filter order, as stored in
        // the database.
        assertEquals(filterKeys(filter), keys(tap(own.contentIntent, "My open issues")));
    }

    @Test
    public void summaryActionsForStarredAndDiscussedAndNothingNewCancels() throws Exception {
        notifyingFilter("My open issues");
        SyncJobsTest.sync(false);
        ContentValues star = new ContentValues();
        star.put("star", 1);
        // Stars ALPHA-2 directly in the issue table, between the two syncs.
        cr().update(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId("ALPHA-2")), star, null, null);
        // This is committed before the second sync, which reads these preferences. The asserts
        // below expect BETA-1 to count as discussed with the discussed-comments setting at "0".
        prefs().edit().putBoolean(pk(R.string.pk_sync_notify_starred), false)
                .putString(pk(R.string.pk_jira_discussed_comments), "0").commit();
        SyncJobsTest.sync(false);

        Notification summary = notification(-50);
        assertEquals("2 new issues; 1 starred issue; 2 changed issues; 1 discussed issue", text(summary));
        // Three actions are expected. Only the first (starred) and the third (discussed) are
        // tapped here.
        assertEquals(3, summary.actions.length);
        assertEquals(Collections.singletonList("ALPHA-2"), keys(tap(summary.actions[0].actionIntent, "Starred issues")));
        assertEquals(Collections.singletonList("BETA-1"), keys(tap(summary.actions[2].actionIntent, "Discussed issues")));

        // Once everything is read, the watched and the filter's notifications go away.
        ContentValues viewed = new ContentValues();
        // A null selection marks every issue row, each with a viewed time one minute after the
        // current clock.
        viewed.put("viewed", System.currentTimeMillis() + 60000);
        cr().update(IssueTable.CONTENT_URI, viewed, null, null);
        SyncJobsTest.sync(false);
        assertNull(notification(-100));
        assertNull(notification(1));
    }

    /** Alice's server with the filter starred and its own notification on, background sync on. */
    private long notifyingFilter(String name) {
        // Stored in the harness field, so accountName can later look up this account.
        account = addServer("alice", "alice123");
        long filter = filterId(name);
        ContentValues values = new ContentValues();
        values.put("star", 1);
        values.put("notification", 1);
        values.put("notification_id", 1);
        // The filter's notification_id of 1 is the id its own notification is looked up under.
        cr().update(ContentUris.withAppendedId(FilterTable.CONTENT_URI, filter), values, null, null);
        long now = System.currentTimeMillis();
        // commit writes synchronously, so the sync that follows sees sync enabled, the welcome
        // screen done, and the housekeeping, version-check and message-download times stamped with
        // now.
        prefs().edit().putBoolean(pk(R.string.pk_sync_enabled), true).putBoolean("welcome_screen_displayed", true)
                .putLong("last_housekeeping", now).putLong("new_version_checked", now)
                .putLong("last_messages_download", now).commit();
        return filter;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification notification(int id) {
        // Notifications are looked up by the tag "JIRAC" plus the id. A missing one gives null,
        // which the asserts above rely on.
        return notifications().getNotification("JIRAC", id);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String accountName() {
        // The account row's name column; get(0) takes the single row's value.
        return SyncJobsTest.column(ContentUris.withAppendedId(AccountTable.CONTENT_URI, account), "name", null, null).get(0);
    }

    /** A tap: the system starts the intent (Launcher), which opens the list; returns the list once loaded. */
    private static ListFragment tap(PendingIntent intent, String title) {
        // Launcher is set up with the intent the PendingIntent would send. startNext then takes
        // the IssueList it started.
        Robolectric.buildActivity(Launcher.class, shadowOf(intent).getSavedIntent()).setup();
        IssueList screen = startNext(IssueList.class);
        // The title shows which of the lists this intent opened.
        assertEquals(title, screen.getTitle().toString());
        ListFragment list = listOf(screen, "list");
        // Returns only once the adapter exists and holds at least one row, so the key checks never
        // run on an unloaded list.
        waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        return list;
    }

    private static List<String> sorted(ListFragment list) {
        // A TreeSet sorts the keys by string order and drops repeats.
        return new ArrayList<>(new TreeSet<>(keys(list)));
    }
}
