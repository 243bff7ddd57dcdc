/*
 * Robolectric tests drive AccountDetail through its tabs and toolbar options menu for a server
 * account added by addServer, and check both the screens and the provider tables. Helpers open the
 * activity with the account extra and an optional project extra, switch tabs, pick menu items and
 * read the next started activity. After each UI action they idle the main looper so queued work
 * runs before any assertion, and waitFor polls until asynchronous loads settle.
 */
package eu.torveren.client4jira;

import static eu.torveren.client4jira.ServersJobsTest.count;
import static eu.torveren.client4jira.ServersJobsTest.listOf;
import static eu.torveren.client4jira.ServersJobsTest.value;
import static eu.torveren.client4jira.ServersJobsTest.waitForRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.ActivityStreamEntryTable;
import eu.torveren.client4jira.provider.FilterTable;

/** The account screen, its tabs and options menu. */
public class AccountDetailJobsTest extends AppHarness {

    /**
     * A projectId of 0 or less leaves the project extra out, so the activity sees only the
     * account; every test here passes 0.
     */
    static <T extends Activity> T openWithAccount(Class<T> type, long accountId, long projectId) {
        Intent intent = new Intent().putExtra("account_id", accountId);
        if (projectId > 0) {
            intent.putExtra("project_id", projectId);
        }
        return start(type, intent);
    }

    static void showTab(Activity activity, String tag) {
        ((FragmentTabHost) activity.findViewById(R.id.tabhost)).setCurrentTabByTag(tag);
        // Idling runs the queued tab switch, so the tab's fragment and its list exist before a
        // caller looks them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the tab as a tap on it does, and returns its list once it has rows. */
    static ListView tab(Activity activity, String tag, int rows) {
        showTab(activity, tag);
        ListView list = listOf(activity, tag);
        // Both counts must equal rows: the adapter can report its rows before the ListView has
        // laid them out, and callers then use getChildAt. A different count never matches, so
        // waitFor keeps polling.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        return list;
    }

    /** Picks an options menu item as the toolbar does. */
    static void menu(Activity activity, int itemId) {
        // performIdentifierAction returns false when no item with this id handles the action, so a
        // missing or unhandled item fails here instead of being silently ignored.
        assertTrue(((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu().performIdentifierAction(itemId, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Returns null when nothing was started. Robolectric removes the intent it returns from
        // its queue, so each call sees the next start only once.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Job 4a: the filters tab lists the server's filters; a star toggles, hidden filters restore. */
    @Test
    public void filtersTabStarsAndRestoresFilters() {
        long id = addServer("alice", "alice123");
        AccountDetail detail = openWithAccount(AccountDetail.class, id, 0);
        // The server account offers exactly two filters.
        ListView filters = tab(detail, "filters", 2);

        // Sorted by name: "Alpha UI", "My open issues". Star the first, then unstar it.
        detail.starClick(filters.getChildAt(0).findViewById(R.id.star));
        // starClick writes the star to the filter table; the list row only catches up later,
        // through a reload.
        waitFor(() -> count(FilterTable.CONTENT_URI, "name=? AND star=1", "Alpha UI") == 1);
        // The list shows the star once it has reloaded.
        waitFor(() -> ((Cursor) filters.getItemAtPosition(0)).getInt(((Cursor) filters.getItemAtPosition(0))
                .getColumnIndex("star")) == 1);
        // A second click on the same row clears the star again.
        detail.starClick(filters.getChildAt(0).findViewById(R.id.star));
        // No starred filter may remain anywhere in the table.
        waitFor(() -> count(FilterTable.CONTENT_URI, "star=1") == 0);

        ContentValues hide = new ContentValues();
        hide.put("hidden", 1);
        // Hides the filter directly through the resolver rather than through the UI; the list must
        // still drop it on its own.
        detail.getContentResolver().update(FilterTable.CONTENT_URI, hide, "name=?", new String[] {"Alpha UI"});
        waitFor(() -> filters.getAdapter().getCount() == 1);
        menu(detail, R.id.m_restore_filters);
        AlertDialog restore = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView hidden = restore.findViewById(android.R.id.list);
        // The restore dialog lists only the single hidden filter.
        waitFor(() -> hidden.getChildCount() == 1);
        shadowOf(hidden).performItemClick(0);
        restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the selection brings the list back to two rows.
        waitFor(() -> filters.getAdapter().getCount() == 2);
    }

    /** Job 4b: the activity stream tab loads the stand-in's feed into entries. */
    @Test
    public void activityTabLoadsTheFeed() {
        long id = addServer("alice", "alice123");
        AccountDetail detail = openWithAccount(AccountDetail.class, id, 0);
        showTab(detail, "activity_stream");
        // Reload is picked while the activity stream tab is showing, so that tab's content is what
        // gets refreshed.
        menu(detail, R.id.m_reload);
        waitForRefresh(detail);
        // Selection arguments are strings, hence the id is concatenated into one.
        assertTrue(count(ActivityStreamEntryTable.CONTENT_URI, "account_id=?", "" + id) > 0);
        ListView entries = listOf(detail, "activity_stream");
        waitFor(() -> entries.getChildCount() > 0);
        // The refresh also stamps the account row with its activity refresh time.
        assertNotNull(value(AccountTable.CONTENT_URI, id, "last_refresh_activity"));
    }

    /** Job 4c: the projects tab lists the server's projects and opens ProjectDetail. */
    @Test
    public void projectsTabOpensProjectDetail() {
        long id = addServer("alice", "alice123");
        AccountDetail detail = openWithAccount(AccountDetail.class, id, 0);
        ListView projects = tab(detail, "projects", 2);
        // Taps the second row.
        shadowOf(projects).performItemClick(1);
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ProjectDetail.class.getName(), next.getComponent().getClassName());
        assertEquals(id, next.getLongExtra("account_id", 0));
        // The project extra is the row id at that position, so list row ids are project ids.
        assertEquals(projects.getItemIdAtPosition(1), next.getLongExtra("project_id", 0));
    }

    /** Job 4d: Remote search, New issue, Time sheet and Reload from the options menu. */
    @Test
    public void menuItemsReachTheirScreensAndReload() {
        long id = addServer("alice", "alice123");
        AccountDetail detail = openWithAccount(AccountDetail.class, id, 0);
        menu(detail, R.id.m_remote_search);
        // Reading this intent consumes it, so the later nextStarted call sees only the time sheet
        // start.
        Intent search = shadowOf(detail).getNextStartedActivity();
        assertEquals(JqlSearch.class.getName(), search.getComponent().getClassName());
        assertEquals(id, search.getLongExtra("account_id", 0));
        menu(detail, R.id.m_time_sheet);
        assertEquals(TimeSheet.class.getName(), nextStarted(detail));
        menu(detail, R.id.m_issue_new);
        DialogFragment dialog = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("dialog");
        // The new issue dialog's project spinner offers as many projects as the projects tab
        // lists.
        assertEquals(2, ((Spinner) dialog.getDialog().findViewById(R.id.ni_project)).getCount());

        // On the projects tab (not refreshable itself) Reload refreshes the server info.
        tab(detail, "projects", 2);
        ContentValues lost = new ContentValues();
        lost.putNull("server_version");
        // A null selection clears the version on every account row, so a value afterwards can only
        // come from the reload.
        detail.getContentResolver().update(AccountTable.CONTENT_URI, lost, null, null);
        menu(detail, R.id.m_reload);
        waitForRefresh(detail);
        // The version string is the one the server answers with.
        assertEquals("6.4.12", value(AccountTable.CONTENT_URI, id, "server_version"));
    }
}
