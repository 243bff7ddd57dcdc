/*
 * Drives issue list screens end to end under Robolectric against a stub server, with sign-in,
 * server and wait helpers inherited from ListJobsHarness. Each test opens a list and waits for its
 * rows. It then changes data, either on the server through rest() or locally through the content
 * resolver, and triggers a menu item, swipe, dialog or action mode. Finally it checks both the
 * keys shown and what is stored, such as a filter's keys and columns or an issue's columns. The
 * static helpers at the end drive the Sort by dialog and the action mode, count question dialogs
 * and read one issue column.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.TreeSet;

import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.VersionTable;

/**
 * Issue lists: a filter's list and its menus, the other lists, the action mode;
 * then the rules they rest on (sorting, list selections, version sync) and their error paths.
 */
public class IssueListJobsTest extends ListJobsHarness {

    @Test
    public void openingAFilterSyncsItsIssuesInTheFiltersOrderAndReloadsFollowTheServer() throws Exception {
        // The filter's first sync gives BETA-1 before ALPHA-2, in the filter's own order and not
        // in key order.
        IssueList screen = openFilter("My open issues");
        ListFragment list = listOf(screen, "list");
        long filter = filterId("My open issues");
        // assignee = currentUser() AND resolution is EMPTY ORDER BY priority DESC
        waitForKeys(list, filter, "BETA-1", "ALPHA-2");

        // bob assigns ALPHA-1 to alice on the server, so it now matches the filter. A menu reload
        // must add it, and the expected order puts it between the two existing rows.
        assertEquals(204, rest("bob", "PUT", "issue/ALPHA-1/assignee", "{\"name\":\"alice\"}"));
        shadowOf(screen).clickMenuItem(R.id.m_reload);
        waitForKeys(list, filter, "BETA-1", "ALPHA-1", "ALPHA-2");

        // Resolving ALPHA-2 through a transition with a Fixed resolution takes it out of the
        // filter's empty-resolution condition. A swipe refresh, the second reload path, must then
        // drop it.
        assertEquals(204, rest("bob", "POST", "issue/ALPHA-2/transitions",
                "{\"transition\":{\"id\":\"5\"},\"fields\":{\"resolution\":{\"name\":\"Fixed\"}}}"));
        swipe(list);
        waitForKeys(list, filter, "BETA-1", "ALPHA-1");
        // Checks the filter's stored membership as well, so the drop is not only on screen.
        assertEquals(Arrays.asList("BETA-1", "ALPHA-1"), filterKeys(filter));
    }

    @Test
    public void aFilterListShowsUpdatedOnlySortsNotifiesRemovesItsIssuesAndBecomesTheDefault() {
        IssueList screen = openFilter("My open issues");
        ListFragment list = listOf(screen, "list");
        long filter = filterId("My open issues");
        waitForKeys(list, filter, "BETA-1", "ALPHA-2");

        // BETA-1 was read after its last change: "updated only" leaves ALPHA-2, a second tap all
        ContentValues read = new ContentValues();
        // Stamping viewed with the current time makes BETA-1 read after its last change. That
        // leaves only ALPHA-2 as updated.
        read.put("viewed", System.currentTimeMillis());
        cr().update(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId("BETA-1")), read, null, null);
        // The same menu item toggles. The first tap narrows the list to updated issues and the
        // second restores the full list.
        shadowOf(screen).clickMenuItem(R.id.m_filter_updated);
        waitForKeys(list, filter, "ALPHA-2");
        shadowOf(screen).clickMenuItem(R.id.m_filter_updated);
        waitForKeys(list, filter, "BETA-1", "ALPHA-2");

        // Ascending sort by Key reverses the filter's order, and the choice is stored on the
        // filter row as order_by.
        sortBy(screen, "Key", false, false);
        waitForKeys(list, filter, "ALPHA-2", "BETA-1");
        assertEquals("key", filterColumn(filter, "order_by"));

        shadowOf(screen).clickMenuItem(R.id.m_filter_notifications);
        // The notification dialog writes two columns on the filter row when its box is checked and
        // accepted.
        AlertDialog notify = dialog(screen, "FilterNotifications");
        ((CheckBox) notify.findViewById(R.id.chkbox_filter_notify)).setChecked(true);
        press(notify, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", filterColumn(filter, "notification"));
        assertEquals("1", filterColumn(filter, "notification_id"));

        // Removing the issues empties the filter's list of keys. The issue rows themselves stay,
        // as the positive issueId check shows.
        shadowOf(screen).clickMenuItem(R.id.m_remove_issues);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForKeys(list, filter);
        assertTrue(filterKeys(filter).isEmpty());
        assertTrue(issueId("BETA-1") > 0);

        // The app default stores the launch type FILTER together with the filter's server-side
        // jira_id.
        screen.findViewById(R.id.m_app_default).performClick();
        assertEquals("FILTER", new LaunchViewStore(screen).getAppLaunchPref().type);
        assertEquals(filterColumn(filter, "jira_id"), String.valueOf(new LaunchViewStore(screen).getAppLaunchPref().jiraId));
        // The server default changes the account's launch intents. The first one must open
        // IssueList with the filter's local id.
        screen.findViewById(R.id.m_server_default).performClick();
        Intent[] launch = new LaunchViewStore(screen).getLaunchIntents(account);
        assertEquals(filter, launch[0].getLongExtra("id", 0));
        assertEquals(IssueList.class.getName(), launch[0].getComponent().getClassName());
    }

    @Test
    public void theStarredUnreadDiscussedTrackedAndWatchedListsShowWhatTheirSelectionNames() {
        // Discussed-comment threshold, stored as a string preference.
        setPref(R.string.pk_jira_discussed_comments, "1");
        AccountDetail detail = signIn();
        // Syncs two filters first, so their issues exist locally before the selection-based lists
        // are opened.
        reload(detail, "My open issues", "Alpha UI");
        assertEquals(Arrays.asList("ALPHA-1"), filterKeys(filterId("Alpha UI")));

        // alice watches ALPHA-1 and BETA-1 on the server; a star in a row stars the issue
        IssueList watched = view(detail, R.id.m_view_watched);
        ListFragment list = listOf(watched, "list");
        waitFor(() -> shows(list, "ALPHA-1", "BETA-1"));
        // Row 0 is ALPHA-1 in the watched list's order. Its star marks the issue itself, so the
        // starred list then shows it.
        list.getListView().getChildAt(0).findViewById(R.id.star).performClick();
        ListFragment starred = listOf(view(detail, R.id.m_view_starred), "list");
        waitFor(() -> shows(starred, "ALPHA-1"));

        // ALPHA-1 has two recent comments, more than the one the setting asks for
        ListFragment discussed = listOf(view(detail, R.id.m_view_discussed), "list");
        waitFor(() -> shows(discussed, "ALPHA-1"));

        ContentValues paused = new ContentValues();
        // A non-zero paused tracking time is enough for BETA-1 to appear in the tracked list.
        paused.put("track_paused_time", 60000);
        cr().update(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId("BETA-1")), paused, null, null);
        ListFragment tracked = listOf(view(detail, R.id.m_view_tracked), "list");
        waitFor(() -> shows(tracked, "BETA-1"));

        IssueList unread = view(detail, R.id.m_view_changed);
        ListFragment unreadList = listOf(unread, "list");
        // ALPHA-4 came with ALPHA-1 as its subtask; nothing was read yet
        waitFor(() -> new TreeSet<>(keys(unreadList)).equals(new TreeSet<>(Arrays.asList("ALPHA-1", "ALPHA-2", "ALPHA-4", "BETA-1"))));
        // marking ALPHA's changed list read leaves the issues outside it unread
        tap(tab(detail, "projects"), "key", "ALPHA");
        // The project's changed list holds two issues. Marking it read must touch only those and
        // leave ALPHA-4 and BETA-1 unread everywhere else.
        IssueList alphaUnread = view(startNext(ProjectDetail.class), R.id.m_view_changed);
        waitFor(() -> keys(listOf(alphaUnread, "list")).size() == 2);
        shadowOf(alphaUnread).clickMenuItem(R.id.m_issue_mark_read);
        IssueList stillUnread = view(detail, R.id.m_view_changed);
        waitFor(() -> new TreeSet<>(keys(listOf(stillUnread, "list"))).equals(new TreeSet<>(Arrays.asList("ALPHA-4", "BETA-1"))));
        // Marking the account-wide changed list read empties it. shows() with no keys expects an
        // empty list.
        shadowOf(unread).clickMenuItem(R.id.m_issue_mark_read);
        waitFor(() -> shows(unreadList));
    }

    @Test
    public void aComponentsAndAVersionsListSyncTheirIssuesFromTheServer() {
        AccountDetail detail = signIn();
        tap(tab(detail, "projects"), "key", "ALPHA");
        ProjectDetail project = startNext(ProjectDetail.class);
        tap(tab(project, "components"), "name", "UI");
        IssueList component = startNext(IssueList.class);
        // The component list is synced from the menu and the version list below by a swipe, so
        // both reload paths are exercised.
        shadowOf(component).clickMenuItem(R.id.m_reload);
        waitFor(() -> shows(listOf(component, "list"), "ALPHA-1"));

        tap(tab(project, "versions"), "name", "2.0");
        IssueList version = startNext(IssueList.class);
        swipe(listOf(version, "list"));
        waitFor(() -> shows(listOf(version, "list"), "ALPHA-2"));
    }

    @Test
    public void theActionModeMarksReadWatchesSetsValuesAndDeletesWithConfirmationOrAlways() {
        IssueList screen = openFilter("My open issues");
        ListFragment list = listOf(screen, "list");
        long filter = filterId("My open issues");
        waitForKeys(list, filter, "BETA-1", "ALPHA-2");

        // Position 0 is BETA-1 in the filter's order, so only that row gets a viewed time and
        // ALPHA-2 keeps 0.
        act(list, R.id.m_issue_mark_read, 0);
        assertTrue(issueLong("BETA-1", "viewed") > 0);
        assertEquals(0, issueLong("ALPHA-2", "viewed"));

        act(list, R.id.m_issue_watch, 1);
        // The watch goes to the server, so the stored flag is awaited rather than read at once.
        waitFor(() -> issueLong("ALPHA-2", "watching") == 1);
        // bob and now alice
        assertEquals(2, server.issue("ALPHA-2").getAsJsonObject("fields").getAsJsonObject("watches").get("watchCount").getAsInt());

        // Positions 0 and 1 are issues of different projects, which the set-values action refuses
        // with a toast.
        act(list, R.id.m_issue_set_values, 0, 1);
        assertEquals(screen.getString(R.string.err_issue_operation_diff_projects), ShadowToast.getTextOfLatestToast());
        // A single row starts SetValues with the selected issue ids as a long array.
        act(list, R.id.m_issue_set_values, 1);
        Intent setValues = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetValues.class.getName(), setValues.getComponent().getClassName());
        assertArrayEquals(new long[] {issueId("ALPHA-2")}, setValues.getLongArrayExtra("id"));

        act(list, R.id.m_issue_delete, 1);
        // Negative cancels the confirmation, so the server still has the issue.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(server.issue("ALPHA-2"));
        act(list, R.id.m_issue_delete, 1);
        // Neutral deletes and also records "Always" for later deletions.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        // After ALPHA-2 is gone, BETA-1 is the only row and sits at position 0 for the next
        // delete.
        waitForKeys(list, filter, "BETA-1");
        assertNull(server.issue("ALPHA-2"));
        // "Always" asks no more
        long asked = questions();
        act(list, R.id.m_issue_delete, 0);
        assertEquals(asked, questions());
        waitForKeys(list, filter);
        assertNull(server.issue("BETA-1"));
    }

    @Test
    public void aListsSortIsKeptForTheNextVisitAndAResetGoesBackToTheFiltersOrder() {
        AccountDetail detail = signIn();
        reload(detail, "My open issues", "Alpha UI");
        IssueList watched = view(detail, R.id.m_view_watched);
        waitFor(() -> shows(listOf(watched, "list"), "ALPHA-1", "BETA-1"));
        // Descending by Key on the watched list puts BETA-1 first. Reopening the same list must
        // keep that order.
        sortBy(watched, "Key", true, false);
        waitFor(() -> shows(listOf(watched, "list"), "BETA-1", "ALPHA-1"));
        ListFragment again = listOf(view(detail, R.id.m_view_watched), "list");
        waitFor(() -> shows(again, "BETA-1", "ALPHA-1"));

        IssueList filter = openFilterOf(detail, "My open issues");
        sortBy(filter, "Key", false, false);
        waitFor(() -> shows(listOf(filter, "list"), "ALPHA-2", "BETA-1"));
        // A reset with no field chosen returns to the filter's own order and clears the stored
        // order_by to null.
        sortBy(filter, null, false, true);
        waitFor(() -> shows(listOf(filter, "list"), "BETA-1", "ALPHA-2"));
        assertNull(filterColumn(filterId("My open issues"), "order_by"));
    }

    @Test
    public void aVersionsListDropsIssuesMovedAwayAndFollowsTheResolutionSetting() throws Exception {
        AccountDetail detail = signIn();
        tap(tab(detail, "projects"), "key", "ALPHA");
        ProjectDetail project = startNext(ProjectDetail.class);
        ListFragment versions = tab(project, "versions");
        tap(versions, "name", "1.1");
        IssueList version = startNext(IssueList.class);
        shadowOf(version).clickMenuItem(R.id.m_reload);
        waitFor(() -> shows(listOf(version, "list"), "ALPHA-1"));
        // Moving ALPHA-1's fix version to 2.0 on the server means the next reload of version 1.1
        // must empty the list.
        assertEquals(204, rest("bob", "PUT", "issue/ALPHA-1", "{\"fields\":{\"fixVersions\":[{\"name\":\"2.0\"}]}}"));
        shadowOf(version).clickMenuItem(R.id.m_reload);
        waitFor(() -> shows(listOf(version, "list")));

        // 1.0 holds only the resolved ALPHA-3
        tap(versions, "name", "1.0");
        IssueList released = startNext(IssueList.class);
        shadowOf(released).clickMenuItem(R.id.m_reload);
        // An empty list is also what shows before the sync finishes. Waiting for the version
        // request to stop ensures the empty result comes from the synced data.
        waitFor(() -> !SyncManager.isRequestSyncing(VersionTable.CONTENT_URI) && shows(listOf(released, "list")));
        // With the resolution setting changed, the same reload now includes the resolved ALPHA-3.
        setPref(R.string.pk_jira_jql_resolution, "RESOLVED");
        shadowOf(released).clickMenuItem(R.id.m_reload);
        waitFor(() -> shows(listOf(released, "list"), "ALPHA-3"));
    }

    @Test
    public void aServersTrackedListLeavesOutTheIssuesTrackedOnAnotherServer() {
        AccountDetail alice = signIn();
        reload(alice, "My open issues");
        long bob = addServer("bob", "bob123");
        // A second server account for bob gets its own copies of issues through its own filter
        // sync.
        reload(start(AccountDetail.class, new Intent().putExtra("account_id", bob)), "Reported by me");
        ContentValues tracking = new ContentValues();
        tracking.put("track_time", System.currentTimeMillis());
        // Tracking starts on ALPHA-2 of alice's account, the inherited account field.
        cr().update(IssueTable.CONTENT_URI, tracking, "key=? AND account_id=?", new String[] {"ALPHA-2", "" + account});
        ContentValues paused = new ContentValues();
        paused.put("track_paused_time", 60000);
        // BETA-2 is paused under bob's account. Exactly one updated row proves that bob's copy
        // exists, so leaving it out of alice's list is a real filter.
        assertEquals(1, cr().update(IssueTable.CONTENT_URI, paused, "key=? AND account_id=?", new String[] {"BETA-2", "" + bob}));

        ListFragment tracked = listOf(view(alice, R.id.m_view_tracked), "list");
        waitFor(() -> shows(tracked, "ALPHA-2"));
    }

    @Test
    public void aReloadWithoutNetworkOrServerSaysSoAndKeepsTheListsIssues() {
        IssueList screen = openFilter("My open issues");
        ListFragment list = listOf(screen, "list");
        long filter = filterId("My open issues");
        waitForKeys(list, filter, "BETA-1", "ALPHA-2");

        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the reload is refused before any sync starts, and a toast says
        // so.
        shadowOf(network).setActiveNetworkInfo(null);
        shadowOf(screen).clickMenuItem(R.id.m_reload);
        assertFalse(SyncManager.isFilterSyncing(filter));
        assertEquals(screen.getString(R.string.err_network_not_available), ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(connected);
        // With the network back but the server stopped, the sync runs and fails. Its toast starts
        // with the search error text, and the rows already stored stay shown.
        server.stop();
        swipe(list);
        waitFor(() -> !SyncManager.isFilterSyncing(filter));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(screen.getString(R.string.err_search)));
        assertTrue(shows(list, "BETA-1", "ALPHA-2"));
    }

    /** Picks a field (or none), descending and reset in a list's "Sort by" dialog. */
    static void sortBy(IssueList screen, String field, boolean descending, boolean reset) {
        shadowOf(screen).clickMenuItem(R.id.m_issues_sort);
        AlertDialog sort = dialog(screen, "OrderBy");
        ListView fields = (ListView) sort.findViewById(android.R.id.list);
        // With a null field the loop never runs, and no field is checked. Every item equal to the
        // field gets checked.
        for (int i = 0; field != null && i < fields.getCount(); i++) {
            if (field.equals(fields.getItemAtPosition(i))) fields.setItemChecked(i, true);
        }
        ((CheckBox) sort.findViewById(R.id.descending)).setChecked(descending);
        ((CheckBox) sort.findViewById(R.id.reset)).setChecked(reset);
        press(sort, DialogInterface.BUTTON_POSITIVE);
    }

    /** Long-press selection of the rows at these positions, then an item of the action mode. */
    static void act(ListFragment list, int item, int... positions) {
        ListView lv = list.getListView();
        for (int p : positions) lv.setItemChecked(p, true);
        // The action mode is read from the ListView's private field mChoiceActionMode. It exists
        // once the first row is checked.
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(item, 0);
        // The action may finish the mode itself, so finish() is called only when the field is
        // still set.
        if (ReflectionHelpers.getField(lv, "mChoiceActionMode") != null) mode.finish();
        // Runs work posted to the main looper, such as dialogs and loader updates, before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Dialogs shown so far, other than progress. */
    static long questions() {
        // Progress dialogs are left out so that syncs do not change the count of questions asked.
        return ShadowDialog.getShownDialogs().stream().filter(d -> !(d instanceof ProgressDialog)).count();
    }

    static long issueLong(String key, String column) {
        try (Cursor c = cr().query(ProviderView.ISSUE.uri, new String[] {column}, "key=?", new String[] {key}, null)) {
            // Returns -1 when no issue has this key.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
