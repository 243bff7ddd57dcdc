/*
 * Exercises the server screens end to end: first run through Launcher and Welcome, adding a server
 * in AccountSetup and its error paths, the AccountList tap and context menu, and the drawer.
 * Package-level static helpers read the provider directly (count, value), drive list rows and
 * context menus as a user would, and play the host's part of delivering the app's broadcasts.
 * AccountSetup's result is handed to the list by hand with receiveResult. waitForRefresh then
 * waits for the refresh this starts to end before the tables are checked. Tables are checked per
 * account_id, so the row counts come from the server's data for that one account.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.CustomFieldTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTypeTable;
import eu.torveren.client4jira.provider.LinkIssueTypeTable;
import eu.torveren.client4jira.provider.PriorityTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ResolutionTable;
import eu.torveren.client4jira.provider.StatusTable;

/** First run, adding, editing and deleting servers, the server list. */
public class ServersJobsTest extends AppHarness {

    /**
     * The provider's authority, under which the sync account's periodic sync and sync requests are
     * registered and counted.
     */
    static final String AUTHORITY = "eu.torveren.client4jira.provider.JiraClientProvider";

    /**
     * Counts the rows a provider query returns; a null selection counts every row in the table.
     */
    static int count(Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Fetches a single row by appending its id to the table URI. Returns null when there is no
     * such row, otherwise the column's value as a string, which may itself be null.
     */
    static String value(Uri uri, long id, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(uri, String.valueOf(id)), new String[] {column}, null, null, null);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    static void fill(Activity setup, String url, String user, String password) {
        ((EditText) setup.findViewById(R.id.account_setup_url)).setText(url);
        ((EditText) setup.findViewById(R.id.account_setup_username)).setText(user);
        ((EditText) setup.findViewById(R.id.account_setup_password)).setText(password);
    }

    /** Long-presses a list row as a user would, and picks the context menu item with this id. */
    static void contextMenu(ListView list, int position, int itemId) {
        // getChildAt counts from the first visible row, hence the subtraction; a row scrolled out
        // of view has no child and fails here.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        // The long press opens the context menu as an AlertDialog whose list items are MenuItems,
        // so the loop matches by item id and not by position.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
                // The menu's handler may post its work, so the looper is idled before the caller
                // checks the effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An item id the menu does not hold fails the test instead of passing silently.
        throw new AssertionError("no context menu item " + itemId);
    }

    static ListView listOf(Activity activity, String tag) {
        // Only works for a support FragmentActivity whose ListFragment was added under this tag;
        // other activities fail with a ClassCastException or a NullPointerException.
        return ((android.support.v4.app.ListFragment) ((android.support.v4.app.FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentByTag(tag)).getListView();
    }

    /** The host's part: delivers the app's sent broadcasts of this action to the manifest's receivers. */
    static void deliverBroadcasts(String action) {
        Application app = RuntimeEnvironment.getApplication();
        // Goes through every broadcast the app has sent so far, so a second call with the same
        // action delivers the earlier ones again.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                broadcast(sent);
            }
        }
    }

    /** Waits until the screen's Reload item stops showing progress, i.e. its refresh task is done. */
    static void waitForRefresh(Activity activity) {
        // While the refresh runs, the Reload item carries a progress action view; it is cleared
        // when the task ends.
        MenuItem reload = ((Toolbar) activity.findViewById(R.id.app_toolbar)).getMenu().findItem(R.id.m_reload);
        waitFor(() -> reload.getActionView() == null);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Job 1: Launcher → Welcome → a data-usage profile → AccountList, which asks for a server. */
    @Test
    public void firstRunChoosesProfileAndAsksForServer() {
        Robolectric.buildActivity(Launcher.class).setup();
        Welcome welcome = startNext(Welcome.class);
        // The aggressive profile turns sync on; ok() then stores the choice and finishes Welcome.
        welcome.findViewById(R.id.profile_aggressive).performClick();
        welcome.ok(null);
        assertTrue(welcome.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(welcome);
        assertTrue(prefs.getBoolean(welcome.getString(R.string.pk_sync_enabled), false));
        // The profile's SCHEDULE_SYNC broadcast adds the sync account and a periodic sync.
        deliverBroadcasts("eu.torveren.client4jira.SCHEDULE_SYNC");
        // Delivering the broadcast is what adds the sync account; before it, neither the account
        // nor the periodic sync exists.
        assertEquals(1, AccountManager.get(welcome).getAccountsByType(AppUtils.getSyncAccount().type).length);
        assertEquals(1, ContentResolver.getPeriodicSyncs(AppUtils.getSyncAccount(), AUTHORITY).size());

        AccountList list = startNext(AccountList.class);
        // With no server stored yet, AccountList at once starts AccountSetup for a result.
        Intent next = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(AccountSetup.class.getName(), next.getComponent().getClassName());
        // The Launcher's housekeeping runs in the background, so its timestamp appears later than
        // the screens.
        waitFor(() -> prefs.getLong("last_housekeeping", 0) > 0);
    }

    /** Job 2: a server added in AccountSetup is verified and filled from the stand-in. */
    @Test
    public void addServerFillsServerInfo() {
        // An intent without account_id means a new server, not an edit.
        AccountList list = start(AccountList.class, new Intent());
        AccountSetup setup = startNext(AccountSetup.class);
        fill(setup, server.url(), "alice", "alice123");
        setup.save(null);
        // Saving checks the server off the main thread, so finishing shows the check has
        // completed.
        waitFor(setup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        Intent result = shadowOf(setup).getResultIntent();
        // The result carries the new row's id as account_id. Handing it to the list starts the
        // list's refresh of that account.
        long id = result.getLongExtra("account_id", 0);
        shadowOf(list).receiveResult(new Intent(list, AccountSetup.class), Activity.RESULT_OK, result);
        waitForRefresh(list);

        // After the refresh, both projects have a last_refresh time and the server's name,
        // version, user id, filters, priorities, resolutions, issue types and link types are
        // stored. Statuses and custom fields are checked with lower bounds only.
        assertEquals(2, count(ProjectTable.CONTENT_URI, "account_id=? AND last_refresh IS NOT NULL", "" + id));
        assertEquals("Stub Issue Tracker", value(AccountTable.CONTENT_URI, id, "name"));
        assertEquals("6.4.12", value(AccountTable.CONTENT_URI, id, "server_version"));
        assertNotNull(value(AccountTable.CONTENT_URI, id, "user_id"));
        String[] arg = {"" + id};
        assertEquals(2, count(FilterTable.CONTENT_URI, "account_id=?", arg));
        assertEquals(5, count(PriorityTable.CONTENT_URI, "account_id=?", arg));
        assertEquals(5, count(ResolutionTable.CONTENT_URI, "account_id=?", arg));
        assertEquals(5, count(IssueTypeTable.CONTENT_URI, "account_id=?", arg));
        assertEquals(4, count(LinkIssueTypeTable.CONTENT_URI, "account_id=?", arg));
        assertTrue(count(StatusTable.CONTENT_URI, "account_id=?", arg) >= 5);
        assertTrue(count(CustomFieldTable.CONTENT_URI, "account_id=?", arg) >= 2);
    }

    /** Job 2's error paths: a malformed URL, a wrong password and an unreachable server. */
    @Test
    public void setupRejectsBadUrlWrongPasswordAndUnreachableServer() {
        AccountSetup setup = start(AccountSetup.class, new Intent());
        // A URL without a scheme is rejected before any request, and no account row is written.
        fill(setup, "127.0.0.1/jira", "alice", "alice123");
        setup.save(null);
        waitFor(() -> toast() != null && toast().startsWith(setup.getString(R.string.err_account_setup_url)));
        assertEquals(0, count(AccountTable.CONTENT_URI, null));

        // A wrong password fails the server check: the screen stays open and sets no result.
        fill(setup, server.url(), "alice", "wrong");
        setup.save(null);
        waitFor(() -> toast() != null && toast().startsWith(setup.getString(R.string.err_server_info_failed)));
        assertFalse(setup.isFinishing());
        assertNull(shadowOf(setup).getResultIntent());

        // Clearing the toast log keeps the next wait from matching the identical message left by
        // the previous attempt.
        ShadowToast.reset();
        // A server that cannot be reached gives the same err_server_info_failed message as a wrong
        // password.
        fill(setup, "http://127.0.0.1:1", "alice", "alice123");
        setup.save(null);
        waitFor(() -> toast() != null && toast().startsWith(setup.getString(R.string.err_server_info_failed)));
        assertFalse(setup.isFinishing());
        // A new server whose check failed leaves no row.
        assertEquals(0, count(AccountTable.CONTENT_URI, null));

        // A server without metadata cannot be opened from the list.
        ContentValues bare = new ContentValues();
        // A row with only a URL has no server metadata; tapping it toasts err_no_server_metadata
        // and starts nothing.
        bare.put("url", server.url());
        setup.getContentResolver().insert(AccountTable.CONTENT_URI, bare);
        AccountList list = start(AccountList.class, new Intent());
        ListView lv = listOf(list, "list");
        waitFor(() -> lv.getChildCount() == 1);
        shadowOf(lv).performItemClick(0);
        waitFor(() -> toast().startsWith(list.getString(R.string.err_no_server_metadata)));
        assertNull(shadowOf(list).getNextStartedActivity());

        ContentValues old = new ContentValues();
        old.put("server_version", "4.4.1");
        // A null selection updates every account row, which here is the only one. An old
        // server_version then gives err_wrong_server_version instead of the metadata error.
        list.getContentResolver().update(AccountTable.CONTENT_URI, old, null, null);
        shadowOf(lv).performItemClick(0);
        waitFor(() -> toast().startsWith(list.getString(R.string.err_wrong_server_version)));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** Job 3: the server list; tap opens AccountDetail, the context menu refreshes, edits, deletes. */
    @Test
    public void serverListOpensRefreshesEditsAndDeletes() {
        long id = addServer("alice", "alice123");
        AccountList list = start(AccountList.class, new Intent());
        ListView lv = listOf(list, "list");
        waitFor(() -> lv.getChildCount() == 1);

        shadowOf(lv).performItemClick(0);
        // A tap opens AccountDetail for the tapped row's account id.
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(AccountDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, detail.getLongExtra("account_id", 0));

        ContentValues lost = new ContentValues();
        lost.putNull("server_version");
        // The version is cleared first so that its return proves the context menu's reload fetched
        // the server information again.
        list.getContentResolver().update(AccountTable.CONTENT_URI, lost, null, null);
        contextMenu(lv, 0, R.id.m_reload);
        waitForRefresh(list);
        assertEquals("6.4.12", value(AccountTable.CONTENT_URI, id, "server_version"));

        // Edit: another user's credentials refresh the account (bob has one favourite filter).
        contextMenu(lv, 0, R.id.m_edit);
        // Edit starts AccountSetup for a result with the account id. The test builds that activity
        // from the same intent and finds the stored URL already filled in.
        Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(id, edit.getLongExtra("account_id", 0));
        AccountSetup setup = start(AccountSetup.class, edit);
        assertEquals(server.url(), ((EditText) setup.findViewById(R.id.account_setup_url)).getText().toString());
        fill(setup, server.url(), "bob", "bob123");
        setup.save(null);
        waitFor(setup::isFinishing);
        shadowOf(list).receiveResult(edit, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
        waitForRefresh(list);
        // After the refresh, the account holds only the second user's single favourite filter, so
        // the first user's two filters are replaced, and the username is updated.
        assertEquals(1, count(FilterTable.CONTENT_URI, "account_id=?", "" + id));
        assertEquals("bob", value(AccountTable.CONTENT_URI, id, "username"));

        contextMenu(lv, 0, R.id.m_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(AccountTable.CONTENT_URI, null) == 0);
        assertEquals(0, count(ProjectTable.CONTENT_URI, "account_id=?", "" + id));
        assertEquals(0, count(FilterTable.CONTENT_URI, "account_id=?", "" + id));
        waitFor(() -> lv.getAdapter().getCount() == 0);
    }

    /** Taps a drawer entry (opening the View ▸ group first when the entry is in it). */
    static void drawer(Activity activity, int id) {
        View entry = activity.findViewById(id);
        // Entries inside the View frame are hidden until the group header is clicked, so that
        // header is opened first and the frame must then be visible.
        if (entry.getParent() == activity.findViewById(R.id.menu_view_frame)) {
            activity.findViewById(R.id.menu_view).performClick();
            assertEquals(View.VISIBLE, ((View) entry.getParent()).getVisibility());
        }
        // performClick returns true only when a click listener handled the tap.
        assertTrue(entry.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 3's drawer: New server, Refresh all issues, View ▸ Watched and App default (cleared). */
    @Test
    public void serverListDrawerEntries() {
        long id = addServer("alice", "alice123");
        // Not a first run, and the Launcher's daily tasks have run today.
        long now = System.currentTimeMillis();
        // commit() writes the preferences at once, so the Launcher built later reads them and
        // skips Welcome and the daily tasks.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("welcome_screen_displayed", true).putLong("last_housekeeping", now)
                .putLong("new_version_checked", now).putLong("last_messages_download", now).commit();
        // The account screen's App default entry makes the Launcher open it on top of the list.
        AccountDetail detail = start(AccountDetail.class, new Intent().putExtra("account_id", id));
        drawer(detail, R.id.m_view_starred);
        Intent starred = shadowOf(detail).getNextStartedActivity();
        // The starred entry opens an issue list in mode 2 for this account.
        assertEquals(2, starred.getIntExtra("issue_list_mode", 0));
        assertEquals(id, starred.getLongExtra("account_id", 0));
        drawer(detail, R.id.m_app_default);
        // After App default is set on the account screen, a new Launcher starts both AccountDetail
        // for that account and AccountList.
        Robolectric.buildActivity(Launcher.class).setup();
        assertEquals(id, startNext(AccountDetail.class).getIntent().getLongExtra("account_id", 0));
        startNext(AccountList.class);

        AccountList list = start(AccountList.class, new Intent());
        // The same entry on the list clears the default. A new Launcher then starts only
        // AccountList, and no other activity follows.
        drawer(list, R.id.m_app_default);
        Robolectric.buildActivity(Launcher.class).setup();
        startNext(AccountList.class);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        drawer(list, R.id.m_new_account);
        assertEquals(AccountSetup.class.getName(),
                shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
        drawer(list, R.id.m_sync_all);
        // Refresh all issues requests exactly one sync for the sync account under this authority.
        assertEquals(1, ShadowContentResolver.getStatus(AppUtils.getSyncAccount(), AUTHORITY).syncRequests);
        drawer(list, R.id.m_view_watched);
        Intent watched = shadowOf(list).getNextStartedActivity();
        assertEquals(IssueList.class.getName(), watched.getComponent().getClassName());
        // Watched opens IssueList in mode 6 with account_id 0, not the default of -1, so the extra
        // is present but names no account.
        assertEquals(6, watched.getIntExtra("issue_list_mode", 0));
        assertEquals(0, watched.getLongExtra("account_id", -1));
    }
}
