package eu.torveren.client4jira;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.TabbedDetailActivity;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.ProviderView;

/** Helpers of the issue list, search and filter job tests: alice's server, its lists and their rows. */
@Config(shadows = ListJobsHarness.HostContentResolver.class)
abstract class ListJobsHarness extends AppHarness {

    /**
     * The host's rule for change notices: a change of a URI also reaches the observers of the URIs
     * below it (ContentService does this; Robolectric only notifies the URI and those above it).
     * The provider notifies vw_filtered_issues, the lists observe vw_filtered_issues/<id>.
     */
    @Implements(ContentResolver.class)
    public static class HostContentResolver extends ShadowContentResolver {
        /**
         * After the usual notice, every other registered observer whose URI lies strictly below
         * uri is told too. The trailing "/" keeps a sibling such as ".../issues_x" from matching
         * ".../issues", and observers of uri itself are left to super, so nobody hears the change
         * twice.
         */
        @Implementation
        @Override
        protected void notifyChange(Uri uri, ContentObserver observer, boolean syncToNetwork) {
            super.notifyChange(uri, observer, syncToNetwork);
            // Robolectric's private registrations are read by reflection, which depends on the
            // field names "contentObservers", "uri" and "observer".
            List<?> entries = ReflectionHelpers.getStaticField(ShadowContentResolver.class, "contentObservers");
            for (Object entry : entries) {
                Uri below = ReflectionHelpers.getField(entry, "uri");
                ContentObserver other = ReflectionHelpers.getField(entry, "observer");
                if (other != observer && below.toString().startsWith(uri + "/")) {
                    // The observer is given its own URI, not the changed one, as it would get from
                    // the platform's notice.
                    other.dispatchChange(false, below);
                }
            }
        }
    }

    /**
     * Set by signIn or by a test that adds the server itself; 0 until then.
     */
    long account;

    /** Another user's request to the stand-in (e.g. bob changing an issue meanwhile); returns the status. */
    int rest(String user, String method, String path, String json) throws java.io.IOException {
        // Only the status code is returned; the response body is not read.
        return request(user, method, path, json).getResponseCode();
    }

    /** Pulls the list down, as a swipe does. */
    static void swipe(ListFragment list) {
        // This relies on the list view's direct parent being the SwipeRefreshLayout; any other
        // nesting fails the cast.
        android.support.v4.widget.SwipeRefreshLayout layout =
                (android.support.v4.widget.SwipeRefreshLayout) list.getListView().getParent();
        // A real swipe does nothing on a disabled layout, so calling the listener on one would
        // hide that.
        org.junit.Assert.assertTrue(layout.isEnabled());
        ReflectionHelpers.<android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener>getField(
                layout, "mListener").onRefresh();
    }

    static ContentResolver cr() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds alice's server (her favourite filters come with it) and opens its account screen. */
    AccountDetail signIn() {
        account = addServer("alice", "alice123");
        return start(AccountDetail.class, new Intent().putExtra("account_id", account));
    }

    /** Signs in and opens a filter from the account screen's filters tab; opening syncs it. */
    IssueList openFilter(String name) {
        return openFilterOf(signIn(), name);
    }

    static IssueList openFilterOf(AccountDetail detail, String name) {
        // Opening a filter syncs it only while this preference is on.
        setPref(R.string.pk_refresh_issues, true);
        tap(listOf(detail, "filters"), "name", name);
        return startNext(IssueList.class);
    }

    /** Opens a list from the drawer's "View" entries of a screen. */
    static IssueList view(DrawerActivity screen, int entry) {
        screen.findViewById(entry).performClick();
        return startNext(IssueList.class);
    }

    /** Switches a tabbed screen to a tab and returns the tab's list. */
    static ListFragment tab(TabbedDetailActivity screen, String tag) {
        ((android.support.v4.app.FragmentTabHost) screen.findViewById(R.id.tabhost)).setCurrentTabByTag(tag);
        // A tab switch commits its fragment through the main looper; idling makes the fragment
        // findable by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return listOf(screen, tag);
    }

    /** Syncs filters of the account screen's filters tab through their "Reload" context menu. */
    static void reload(AccountDetail detail, String... filters) {
        // Every reload is started before any is awaited, so the syncs may overlap.
        for (String name : filters) {
            contextMenu(listOf(detail, "filters"), "name", name, R.id.m_reload);
        }
        for (String name : filters) {
            long id = filterId(name);
            waitFor(() -> !SyncManager.isFilterSyncing(id));
        }
    }

    /** The dialog a screen shows as a dialog fragment with this tag. */
    static android.app.AlertDialog dialog(android.support.v4.app.FragmentActivity screen, String tag) {
        // The dialog fragment is added asynchronously, so the lookup has to wait for it.
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (android.app.AlertDialog) ((android.support.v4.app.DialogFragment)
                screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Presses a dialog button; the dialog runs its listener from the main looper. */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling lets the button's listener run before this returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static String filterColumn(long filterId, String column) {
        try (Cursor c = cr().query(ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId),
                new String[] {column}, null, null, null)) {
            // Returns null when no filter has this id.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static long filterId(String name) {
        try (Cursor c = cr().query(FilterTable.CONTENT_URI, new String[] {"_id"}, "name=?", new String[] {name}, null)) {
            // Returns 0 when no filter has this name.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    static long issueId(String key) {
        try (Cursor c = cr().query(ProviderView.ISSUE.uri, new String[] {"_id"}, "key=?", new String[] {key}, null)) {
            // Returns 0 when no issue has this key.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    /** Taps a row of a list, found by the text of one of its columns. */
    static void tap(ListFragment list, String column, String value) {
        waitFor(() -> position(list, column, value) >= 0);
        // The position is looked up again because the list may have reloaded during the wait.
        shadowOf(list.getListView()).performItemClick(position(list, column, value));
    }

    /** Long-presses a row and picks an item of the context menu it opens. */
    static void contextMenu(ListFragment list, String column, String value, int itemId) {
        waitFor(() -> position(list, column, value) >= 0);
        ListView lv = list.getListView();
        // getChildAt counts only the rows laid out on screen, so the first visible position is
        // subtracted. A row scrolled out of view cannot be long-pressed this way.
        org.junit.Assert.assertTrue(lv.showContextMenuForChild(
                lv.getChildAt(position(list, column, value) - lv.getFirstVisiblePosition())));
        // Robolectric shows the context menu as a dialog, and the latest dialog is taken to be it.
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                // Idling lets the selection handler run before this returns.
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when the menu has no item with this id.
        org.junit.Assert.fail("no context menu item " + itemId);
    }

    static int position(ListFragment list, String column, String value) {
        ListAdapter adapter = list.getListAdapter();
        // A null adapter, before the first load, counts as no rows, so waits keep polling instead
        // of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            // The column must exist or this throws. A null cell never matches.
            if (value.equals(row.getString(row.getColumnIndexOrThrow(column)))) return i;
        }
        return -1;
    }

    /** The issue keys a list shows, in its order. */
    static List<String> keys(ListFragment list) {
        List<String> keys = new ArrayList<>();
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Cursor row = (Cursor) adapter.getItem(i);
            keys.add(row.getString(row.getColumnIndexOrThrow("key")));
        }
        return keys;
    }

    static ListFragment listOf(android.support.v4.app.FragmentActivity screen, String tag) {
        return (ListFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the filter's sync is over and its list shows the given keys. */
    static void waitForKeys(ListFragment list, long filterId, String... keys) {
        // Both are checked in one condition, so rows still shown from before the sync don't pass.
        waitFor(() -> !SyncManager.isFilterSyncing(filterId) && shows(list, keys));
    }

    /** Whether a list has loaded and shows these keys, in this order. */
    static boolean shows(ListFragment list, String... keys) {
        // A cursor is required too, so shows(list) with no keys means the list has loaded and is
        // empty, not merely that it has no data yet.
        return list.getListAdapter() != null && ((android.widget.CursorAdapter) list.getListAdapter()).getCursor() != null
                && java.util.Arrays.asList(keys).equals(keys(list));
    }

    /** The keys linked to a filter in the app's database, in the filter's order. */
    static List<String> filterKeys(long filterId) {
        List<String> keys = new ArrayList<>();
        try (Cursor c = cr().query(ContentUris.withAppendedId(ProviderView.FILTERED_ISSUES.uri, filterId),
                new String[] {"key"}, null, null, "position_in_filter")) {
            while (c.moveToNext()) keys.add(c.getString(0));
        }
        return keys;
    }
}
