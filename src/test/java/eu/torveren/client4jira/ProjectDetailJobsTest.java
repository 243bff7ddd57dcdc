/*
 * Checks the project screen and the drawer navigation against a stub server, with real spinner
 * selection switched on for each test. Helpers look up a project's local id, insert a local filter
 * row as the filter form would, and tap list rows. Every tap must start IssueList, and the tests
 * then check the extras that decide which issues that list shows. navigate() selects a drawer item
 * by its text and returns the activity it started.
 */
package eu.torveren.client4jira;

import static eu.torveren.client4jira.AccountDetailJobsTest.menu;
import static eu.torveren.client4jira.AccountDetailJobsTest.openWithAccount;
import static eu.torveren.client4jira.AccountDetailJobsTest.showTab;
import static eu.torveren.client4jira.AccountDetailJobsTest.tab;
import static eu.torveren.client4jira.ServersJobsTest.count;
import static eu.torveren.client4jira.ServersJobsTest.value;
import static eu.torveren.client4jira.ServersJobsTest.waitForRefresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import eu.torveren.client4jira.provider.ActivityStreamEntryTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ProviderView;

/** The project screen and the drawer's navigation. */
public class ProjectDetailJobsTest extends AppHarness {

    /** Spinners tell their listener of a selection on layout, as Android does, not at once. */
    @Before
    public void realSpinnerSelection() {
        // Set before each test and cleared after it, so the property does not carry over into
        // other test classes.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void clearSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static long projectId(long accountId, String key) {
        // Expects the project to be stored already for this account.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ProjectTable.CONTENT_URI,
                new String[] {"_id"}, "account_id=? AND key=?", new String[] {"" + accountId, key}, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    /** A project-local filter, as the local filter form saves one. */
    static long localFilter(long accountId, long projectId, String name) {
        ContentValues v = new ContentValues();
        v.put("account_id", accountId);
        v.put("project_id", projectId);
        v.put("name", name);
        // Fixed JQL and local set to 1, as a project-local filter saved from the form has.
        v.put("jql", "project = ALPHA AND type = Bug");
        v.put("local", 1);
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(FilterTable.CONTENT_URI, v));
    }

    static Intent tapRow(Activity activity, ListView list, int position) {
        shadowOf(list).performItemClick(position);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssueList.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Job 5: the project's local filters, components, versions and activity, each opening its list. */
    @Test
    public void projectScreenListsFiltersComponentsVersionsAndActivity() {
        long id = addServer("alice", "alice123");
        long alpha = projectId(id, "ALPHA");
        long filter = localFilter(id, alpha, "Alpha bugs");
        ProjectDetail detail = openWithAccount(ProjectDetail.class, id, alpha);
        assertEquals("Alpha", detail.getTitle().toString());

        Intent list = tapRow(detail, tab(detail, "filters", 1), 0);
        assertEquals(filter, list.getLongExtra("id", 0));
        // A filter's list opens in mode 0, and the other modes below pick the list kind: a
        // component list gets mode 11 with a query URI, and a version list gets mode 10 with the
        // version's id.
        assertEquals(0, list.getIntExtra("issue_list_mode", -1));

        ListView components = tab(detail, "components", 3);
        list = tapRow(detail, components, 0);
        assertEquals(11, list.getIntExtra("issue_list_mode", 0));
        assertEquals(ContentUris.withAppendedId(ProviderView.COMPONENT_ISSUES.uri, components.getItemIdAtPosition(0)),
                list.getParcelableExtra("query_uri"));

        ListView versions = tab(detail, "versions", 3);
        list = tapRow(detail, versions, 2);
        assertEquals(10, list.getIntExtra("issue_list_mode", 0));
        assertEquals(versions.getItemIdAtPosition(2), list.getLongExtra("id", 0));

        showTab(detail, "activity_stream");
        menu(detail, R.id.m_reload);
        waitForRefresh(detail);
        // Reloading on the activity tab stores entries only for this project and stamps the
        // project's last activity refresh.
        assertTrue(count(ActivityStreamEntryTable.CONTENT_URI, "project_id=?", "" + alpha) > 0);
        assertEquals(0, count(ActivityStreamEntryTable.CONTENT_URI, "project_id<>?", "" + alpha));
        assertNotNull(value(ProjectTable.CONTENT_URI, alpha, "last_refresh_activity"));
    }

    /** Job 5's Reload: on a tab that cannot refresh itself, the project's content is fetched again. */
    @Test
    public void reloadRefreshesProjectContent() {
        long id = addServer("alice", "alice123");
        long alpha = projectId(id, "ALPHA");
        ProjectDetail detail = openWithAccount(ProjectDetail.class, id, alpha);
        tab(detail, "components", 3);
        // The components are deleted locally first. A reload must then fetch all three back from
        // the server.
        detail.getContentResolver().delete(ComponentTable.CONTENT_URI, "project_id=?", new String[] {"" + alpha});
        waitFor(() -> count(ComponentTable.CONTENT_URI, "project_id=?", "" + alpha) == 0);
        menu(detail, R.id.m_reload);
        waitForRefresh(detail);
        assertEquals(3, count(ComponentTable.CONTENT_URI, "project_id=?", "" + alpha));
    }

    /** Selects the drawer's navigation item with this text, and returns the screen it starts. */
    static Intent navigate(Activity activity, String item) {
        waitFor(() -> activity.findViewById(R.id.drawer_navigation) != null);
        Spinner nav = activity.findViewById(R.id.drawer_navigation);
        // The spinner reports its first selection once laid out; the listener skips that one.
        waitFor(() -> nav.getSelectedView() != null);
        for (int i = 0; i < nav.getCount(); i++) {
            // Items are trimmed before comparison, so padding in their labels does not stop a
            // match.
            if (nav.getItemAtPosition(i).toString().trim().equals(item)) {
                nav.setSelection(i);
            }
        }
        // The selection reaches the listener only after layout, so the started activity is awaited
        // rather than read at once.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Job 6: the drawer's navigation opens the chosen project, filter and server. */
    @Test
    public void drawerNavigationOpensProjectFilterAndServer() {
        long id = addServer("alice", "alice123");
        long alpha = projectId(id, "ALPHA");
        long filter = localFilter(id, alpha, "Alpha bugs");
        AccountDetail account = openWithAccount(AccountDetail.class, id, 0);

        Intent project = navigate(account, "ALPHA - Alpha");
        assertEquals(ProjectDetail.class.getName(), project.getComponent().getClassName());
        assertEquals(alpha, project.getLongExtra("project_id", 0));
        assertEquals(id, project.getLongExtra("account_id", 0));

        ProjectDetail detail = start(ProjectDetail.class, project);
        Intent list = navigate(detail, "Alpha bugs");
        assertEquals(IssueList.class.getName(), list.getComponent().getClassName());
        assertEquals(filter, list.getLongExtra("id", 0));

        // The server is listed by its name as reported by the stub server, and opens AccountDetail
        // for the same account.
        Intent server = navigate(detail, "Stub Issue Tracker");
        assertEquals(AccountDetail.class.getName(), server.getComponent().getClassName());
        assertEquals(id, server.getLongExtra("account_id", 0));
    }
}
