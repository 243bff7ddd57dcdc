/*
 * Drives the issue lists' local search and the remote JQL search screen end to end, on top of the
 * ListJobsHarness helpers such as openFilter, signIn, waitFor, startNext and filterId. A local
 * search goes through the toolbar's SearchView. Its submit makes the host start a new IssueList,
 * so search() returns that next started activity. HostSearchManager supplies the searchable
 * metadata the SearchView needs to build that intent. The remote tests start JqlSearch from the
 * account menu, type into its query field, and check the outcome through the filter rows the sync
 * writes, the issue count view and toasts. The two cancel tests stall the sync on purpose, by
 * holding the server's store lock or a provider transaction, so that cancel lands while the sync
 * is still running.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.lib.reload.SyncTask;
import eu.torveren.client4jira.provider.FilterTable;

/** Searches: the lists' local search with recent queries, the remote JQL search. */
@Config(shadows = {ListJobsHarness.HostContentResolver.class, SearchJobsTest.HostSearchManager.class})
public class SearchJobsTest extends ListJobsHarness {

    /** The host's part of a search view: the searchable an activity declares in the manifest. */
    @Implements(SearchManager.class)
    public static class HostSearchManager extends ShadowSearchManager {
        /**
         * Reads the component's activity info with its meta-data and passes it to SearchableInfo's
         * static getActivityMetaData through reflection, so a SearchView bound to that activity
         * gets the searchable configuration the manifest declares for it.
         */
        @Implementation
        @Override
        protected SearchableInfo getSearchableInfo(ComponentName name) {
            Context c = RuntimeEnvironment.getApplication();
            try {
                return ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
                        ClassParameter.from(Context.class, c),
                        ClassParameter.from(android.content.pm.ActivityInfo.class,
                                c.getPackageManager().getActivityInfo(name, PackageManager.GET_META_DATA)),
                        ClassParameter.from(int.class, 0));
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown component here means the manifest does not declare the activity, so
                // the test fails instead of returning null to the SearchView.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void searchingFromAFiltersListFindsByTextOrKeyNumberWithinItAndOffersTheQueryAgain() {
        // The filter's rows must be loaded before searching, so the search runs inside a filter
        // whose contents are known: BETA-1 and ALPHA-2.
        IssueList screen = openFilter("My open issues");
        waitForKeys(listOf(screen, "list"), filterId("My open issues"), "BETA-1", "ALPHA-2");

        // The search runs from the filter screen, so the new list is limited to that filter's
        // issues; only ALPHA-2 matches the text, and the query becomes the new screen's subtitle.
        IssueList found = search(screen, "export");
        waitFor(() -> shows(listOf(found, "list"), "ALPHA-2"));
        assertEquals("export", found.getSupportActionBar().getSubtitle());
        // ALPHA-1 ends in -1 as well, but is not in this filter
        IssueList byNumber = search(screen, "1");
        waitFor(() -> shows(listOf(byNumber, "list"), "BETA-1"));

        // Every submitted query is stored as a recent suggestion: the prefix "exp" matches only
        // "export", and the empty text returns both queries, which suggestions() sorts so the
        // provider's order does not matter.
        assertEquals(Arrays.asList("export"), suggestions("exp"));
        assertEquals(Arrays.asList("1", "export"), suggestions(""));
    }

    @Test
    public void aSearchOutsideAFilterLooksAtAllIssuesByKeyNumberOrTextAndTakesQuotes() {
        AccountDetail detail = signIn();
        // Reloading both filters puts their issues in the local table, while the starred view
        // itself starts with no rows.
        reload(detail, "My open issues", "Alpha UI");
        IssueList starred = view(detail, R.id.m_view_starred);
        waitFor(() -> shows(listOf(starred, "list")));

        // Outside a filter, "1" matches by key number across every project, so both BETA-1 and
        // ALPHA-1 appear.
        IssueList byNumber = search(starred, "1");
        waitFor(() -> shows(listOf(byNumber, "list"), "BETA-1", "ALPHA-1"));
        // The padded, upper-case query still finds ALPHA-2 through its description, so surrounding
        // spaces and letter case do not stop a match.
        IssueList byDescription = search(starred, " SPREADSHEET ");
        waitFor(() -> shows(listOf(byDescription, "list"), "ALPHA-2"));
        // An apostrophe in the text yields an empty list rather than an error, so the quote must
        // reach the query as text.
        IssueList quoted = search(starred, "won't");
        waitFor(() -> shows(listOf(quoted, "list")));
    }

    @Test
    public void theRemoteSearchSuggestsRunsCountsAndSavesTheQueryAsAFilter() {
        AccountDetail detail = signIn();
        shadowOf(detail).clickMenuItem(R.id.m_remote_search);
        ActivityController<JqlSearch> screen = Robolectric.buildActivity(JqlSearch.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        JqlSearch search = screen.get();
        // The autocomplete adapter is set up after the screen starts, so typing before it exists
        // would produce no suggestions to check.
        waitFor(() -> search.autocompleteAdapter != null);

        // What is offered depends on the text before the cursor: field names for a partial word,
        // operators after a field and a space, and project keys after an operator.
        suggests(search, "proj", "project");
        suggests(search, "project ", "=", "!=", "in", "not in", "is", "is not");
        suggests(search, "project = AL", "ALPHA");
        // the drop-down the focused field shows (the host window never takes focus here)
        search.queryInput.showDropDown();
        // Clicking the popup's first item picks ALPHA, which replaces the partial "AL" and appends
        // a space, giving the text asserted next.
        assertTrue(ReflectionHelpers.<android.widget.ListPopupWindow>getField(search.queryInput, "mPopup").performItemClick(0));
        assertEquals("project = ALPHA ", search.queryInput.getText().toString());

        // The IME search action runs the query; filterId becomes the screen's own filter row, and
        // the wait ends once that row's sync has stopped.
        search.queryInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> search.filterId > 0 && !SyncManager.isFilterSyncing(search.filterId));
        TextView count = (TextView) search.findViewById(R.id.jqls_issue_count);
        // The count view shows the plural string for 4, the number of ALPHA issues the search
        // stored.
        waitFor(() -> count.getText().toString().equals(search.getResources().getQuantityString(R.plurals.issues_count, 4, 4)));
        count.performClick();
        // Tapping the count opens an IssueList over the search's filter row, which must list the
        // same four keys.
        IssueList issues = startNext(IssueList.class);
        waitFor(() -> keys(listOf(issues, "list")).size() == 4);

        search.findViewById(R.id.jqls_save_filter).performClick();
        // The click posts the dialog to the main looper, so it must be idled before the latest
        // dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) save.findViewById(R.id.jqls_save_name)).setText("All of Alpha");
        press(save, DialogInterface.BUTTON_POSITIVE);
        // Saving creates a separate filter under the typed name and syncs it to the same four
        // issues.
        waitFor(() -> filterId("All of Alpha") > 0 && filterKeys(filterId("All of Alpha")).size() == 4);
        long saved = filterId("All of Alpha");
        // The stored JQL has no trailing space although the field ended with one. A local flag of
        // "0" and a set jira_id show that the filter was created on the server.
        assertEquals("project = ALPHA", filterColumn(saved, "jql"));
        assertEquals("0", filterColumn(saved, "local"));
        assertNotNull(filterColumn(saved, "jira_id"));
        // The dialog closes only after a successful save; the failure cases in the next test leave
        // it open.
        assertFalse(save.isShowing());

        // the search row goes with the screen
        long row = search.filterId;
        // Finishing and destroying the activity deletes the screen's temporary search row, so a
        // lookup of its id finds no name.
        search.finish();
        screen.destroy();
        assertNull(filterColumn(row, "name"));
    }

    @Test
    public void theRemoteSearchReportsBadJqlAndSavesNoFilterWithoutANameOrUnderATakenOne() {
        shadowOf(signIn()).clickMenuItem(R.id.m_remote_search);
        JqlSearch search = startNext(JqlSearch.class);
        // A project the server does not know makes the search fail; once its sync stops, the
        // latest toast starts with err_search.
        search.queryInput.setText("project = NOPE");
        search.findViewById(R.id.jqls_search).performClick();
        waitFor(() -> !SyncManager.isFilterSyncing(search.filterId));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(search.getString(R.string.err_search)));

        search.queryInput.setText("project = BETA");
        search.findViewById(R.id.jqls_save_filter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        // An empty name keeps the dialog open and only toasts err_jql_save_no_name, so nothing is
        // sent.
        press(save, DialogInterface.BUTTON_POSITIVE);
        assertTrue(save.isShowing());
        assertEquals(search.getString(R.string.err_jql_save_no_name), ShadowToast.getTextOfLatestToast());

        ((EditText) save.findViewById(R.id.jqls_save_name)).setText("Alpha UI");
        press(save, DialogInterface.BUTTON_POSITIVE);
        String failed = search.getString(R.string.err_jql_filter_save_failed);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(failed));
        try (Cursor c = cr().query(FilterTable.CONTENT_URI, null, "name=?",
                new String[] {"Alpha UI"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void cancellingARunningRemoteSearchStoresNoneOfItsResults() throws Exception {
        shadowOf(signIn()).clickMenuItem(R.id.m_remote_search);
        JqlSearch search = startNext(JqlSearch.class);
        search.queryInput.setText("project = ALPHA");
        // the stand-in answers the search only when released
        CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
        Object store = ReflectionHelpers.getField(server, "store");
        new Thread(() -> {
            synchronized (store) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }).start();
        // The lock must be taken before the click, otherwise the search could complete before
        // cancel is pressed.
        held.await();
        search.findViewById(R.id.jqls_search).performClick();
        // The POST in the server's request log shows that the request is in flight, so the cancel
        // below hits a running sync.
        waitFor(() -> server.requestLog().contains("POST /rest/api/latest/search"));
        search.findViewById(R.id.jqls_cancel).performClick();
        // The lock is released only after cancel, so the response reaches a sync that is already
        // cancelled. An empty filter, an empty count and no toast show that the late answer is
        // dropped without any report.
        release.countDown();
        waitFor(() -> !SyncManager.isFilterSyncing(search.filterId));
        assertTrue(filterKeys(search.filterId).isEmpty());
        assertEquals("", ((TextView) search.findViewById(R.id.jqls_issue_count)).getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Cancel stops the search even when SQLite, waiting for its connection, clears the interrupt. */
    @Test
    public void cancellingARemoteSearchThatWaitsForTheDatabaseStopsIt() throws Exception {
        AccountDetail detail = signIn();
        // Sixty extra BETA issues are created through the REST API, and each create must answer
        // 201, so the search has many results to store.
        for (int i = 0; i < 60; i++) {
            assertEquals(201, rest("alice", "POST", "issue", "{\"fields\": {\"project\": {\"key\": \"BETA\"},"
                    + " \"issuetype\": {\"name\": \"Task\"}, \"summary\": \"Bulk " + i + "\"}}"));
        }
        shadowOf(detail).clickMenuItem(R.id.m_remote_search);
        JqlSearch search = startNext(JqlSearch.class);
        search.queryInput.setText("project = BETA");
        // the provider's connection is held here, so the sync waits for it
        SQLiteDatabase db = ReflectionHelpers.<SQLiteOpenHelper>callInstanceMethod(cr().acquireContentProviderClient(
                "eu.torveren.client4jira.provider.JiraClientProvider").getLocalContentProvider(), "getDbHelper")
                .getWritableDatabase();
        // The open transaction holds the provider's writable database, so the sync worker blocks
        // when it writes; TIMED_WAITING on its thread shows it has reached that wait.
        db.beginTransaction();
        search.findViewById(R.id.jqls_search).performClick();
        // SyncManager's running jobs are read by reflection; the first one's task gives the worker
        // thread to watch.
        List<Runnable> running = ReflectionHelpers.getField(SyncManager.getInstance(), "activeRunnables");
        waitFor(() -> !running.isEmpty() && ReflectionHelpers.<SyncTask>getField(running.get(0), "task")
                .getThread().getState() == Thread.State.TIMED_WAITING);
        Thread worker = ReflectionHelpers.<SyncTask>getField(running.get(0), "task").getThread();
        search.findViewById(R.id.jqls_cancel).performClick();
        // Cancel interrupts the worker, and this waits until its flag reads false again. The
        // checks after the commit then show that the cancellation held without relying on the
        // flag.
        waitFor(() -> !worker.isInterrupted());
        // Committing the empty transaction releases the database so the worker can go on; it must
        // then stop without storing keys or showing a toast.
        db.setTransactionSuccessful();
        db.endTransaction();
        waitFor(() -> !SyncManager.isFilterSyncing(search.filterId));
        assertTrue(filterKeys(search.filterId).isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Submits a query in a screen's search view; the host starts the searchable activity it names. */
    static IssueList search(IssueList screen, String query) {
        Toolbar bar = (Toolbar) screen.findViewById(R.id.app_toolbar);
        // The SearchView is the action view of the toolbar's search item; setQuery with submit
        // true sends the search intent that the host turns into a started activity.
        SearchView view = (SearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.menu_search));
        view.setQuery(query, true);
        return startNext(IssueList.class);
    }

    /** The recent queries the search view offers for what is typed (searchable.xml's suggestion query). */
    static List<String> suggestions(String typed) {
        List<String> out = new ArrayList<>();
        // Queries the suggestions provider as the SearchView does, with the selection " ?" and the
        // typed text as its only argument, and collects the first text column of each row.
        try (Cursor c = cr().query(Uri.parse("content://eu.torveren.client4jira.provider.SearchSuggestionsProvider/"
                + SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[] {typed}, null)) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        out.sort(null);
        return out;
    }

    /** Types into the JQL field; the drop-down then offers these suggestions. */
    static void suggests(JqlSearch search, String typed, String... expected) {
        // typed at the cursor, as the keyboard does
        search.queryInput.setText("");
        // Clearing first removes the previous call's text. Inserting at 0 into the empty Editable
        // then types the whole string, as a keyboard would.
        search.queryInput.getText().insert(0, typed);
        List<String> want = Arrays.asList(expected);
        try {
            // waitFor polls until the adapter holds exactly the expected items in order. On a
            // timeout, assertEquals reports both lists, and if they matched by then the original
            // error is rethrown anyway.
            waitFor(() -> want.equals(items(search)));
        } catch (AssertionError e) {
            assertEquals(want, items(search));
            throw e;
        }
    }

    // Copies the adapter's current items in adapter order, giving one snapshot to compare.
    static List<String> items(JqlSearch search) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < search.autocompleteAdapter.getCount(); i++) items.add(search.autocompleteAdapter.getItem(i));
        return items;
    }
}
