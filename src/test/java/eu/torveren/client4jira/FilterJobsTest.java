/*
 * Robolectric tests of filter handling on AccountDetail's filters tab. JqlFilterFormEdit turns
 * ticked criteria into JQL and saves it as a local row in the filter table, and SyncManager then
 * fills in that filter's issue keys; deleting, hiding and restoring go through the context menu
 * and dialogs. The helpers at the end set form widgets directly and idle the main looper where a
 * change fires listeners. pick waits for a choice list loaded from the server before clicking
 * items. Expected JQL strings and issue keys depend on the server data behind the harness account.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import com.google.gson.Gson;

import eu.torveren.client4jira.json.internal.JsonLocalFilter2;
import eu.torveren.client4jira.lib.JqlBuilder;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.provider.FilterTable;

/** Filters: the local filter form, deleting, hiding and restoring filters. */
public class FilterJobsTest extends ListJobsHarness {

    @Test
    public void theFilterFormSavesANewLocalFilterAndEditsItAndItsJqlFindsTheMatchingIssues() {
        AccountDetail detail = signIn();
        ListFragment filters = listOf(detail, "filters");
        // The add menu item starts the form as a new activity, which startNext then picks up.
        shadowOf(detail).clickMenuItem(R.id.m_add_filter);
        JqlFilterFormEdit form = startNext(JqlFilterFormEdit.class);
        text(form, R.id.jqlf_name, "Bob's UI bugs");
        pick(form, R.id.jqlf_project_check, R.id.jqlf_project, "Alpha");
        pick(form, R.id.jqlf_issue_type_check, R.id.jqlf_issue_type, "Bug");
        pick(form, R.id.jqlf_status_check, R.id.jqlf_status, "Open");
        pick(form, R.id.jqlf_priority_check, R.id.jqlf_priority, "Major");
        pick(form, R.id.jqlf_component_check, R.id.jqlf_component, "UI");
        pick(form, R.id.jqlf_fix_version_check, R.id.jqlf_fix_version, "1.1");
        check(form, R.id.jqlf_resolution_check);
        // For resolution, operator position 1 yields "resolution is EMPTY", as the expected JQL
        // shows.
        select(form, R.id.jqlf_resolution_operator, 1);
        check(form, R.id.jqlf_assignee_check);
        // Assignee operator position 1 takes the typed user name and quotes it in the JQL.
        select(form, R.id.jqlf_assignee_operator, 1);
        text(form, R.id.jqlf_assignee_user, "bob");
        check(form, R.id.jqlf_date_check);
        // Date operator position 1 with a period of "4w" yields "created >= -4w".
        select(form, R.id.jqlf_date_operator, 1);
        text(form, R.id.jqlf_date_value, "4w");
        // Called directly, as the save button would be, with no view argument.
        form.save(null);
        assertTrue(form.isFinishing());

        long filter = filterId("Bob's UI bugs");
        assertEquals("1", filterColumn(filter, "local"));
        // Clause order follows the form's own build order, not the order the criteria were ticked;
        // for example fixVersion comes right after project. The double space before "created" is
        // part of the built string, so the expected text must keep it.
        assertEquals("project=10000 AND fixVersion=10011 AND resolution is EMPTY AND component=10000 AND priority=3"
                + " AND issuetype=1 AND status=1 AND assignee=\"bob\" AND  created >= -4w", filterColumn(filter, "jql"));
        // The filter is done only once its sync has stopped and its issue keys are exactly this
        // one.
        waitFor(() -> !SyncManager.isFilterSyncing(filter) && filterKeys(filter).equals(Arrays.asList("ALPHA-1")));
        // The list reloads on its own to show the new filter.
        waitFor(() -> position(filters, "name", "Bob's UI bugs") >= 0);

        contextMenu(filters, "name", "Bob's UI bugs", R.id.m_edit);
        JqlFilterFormEdit edit = startNext(JqlFilterFormEdit.class);
        assertEquals("Bob's UI bugs", ((EditText) edit.findViewById(R.id.jqlf_name)).getText().toString());
        for (int box : new int[] {R.id.jqlf_issue_type_check, R.id.jqlf_status_check, R.id.jqlf_priority_check,
                R.id.jqlf_component_check, R.id.jqlf_fix_version_check}) {
            // Each criterion ticked earlier comes back ticked in the edit form; it is then
            // cleared.
            assertTrue(((CheckBox) edit.findViewById(box)).isChecked());
            ((CheckBox) edit.findViewById(box)).setChecked(false);
        }
        assertEquals("bob", ((EditText) edit.findViewById(R.id.jqlf_assignee_user)).getText().toString());
        // Operator position 0 turns the assignee clause into "assignee = currentUser()", and the
        // typed user is no longer used.
        select(edit, R.id.jqlf_assignee_operator, 0);
        text(edit, R.id.jqlf_name, "My recent Alpha issues");
        edit.save(null);
        // The same row id after the rename shows that editing updates the filter instead of
        // inserting a new one.
        assertEquals(filter, filterId("My recent Alpha issues"));
        assertEquals("project=10000 AND resolution is EMPTY AND assignee = currentUser() AND  created >= -4w",
                filterColumn(filter, "jql"));
        // project ALPHA, assigned to alice, unresolved, created in the last four weeks
        waitFor(() -> !SyncManager.isFilterSyncing(filter) && filterKeys(filter).equals(Arrays.asList("ALPHA-2")));
    }

    @Test
    public void theFilterFormSavesNothingWithoutANameAUserOrAPeriodAndOffersNoVersionsWithoutAProject() {
        AccountDetail detail = signIn();
        shadowOf(detail).clickMenuItem(R.id.m_add_filter);
        JqlFilterFormEdit form = startNext(JqlFilterFormEdit.class);
        // Row count before any attempt, so the refusals below can be shown to save nothing.
        int filters = count();
        // A save with an empty name is refused first.
        refused(form, R.string.err_jql_save_no_name);

        text(form, R.id.jqlf_name, "Incomplete");
        check(form, R.id.jqlf_reporter_check);
        select(form, R.id.jqlf_reporter_operator, 1);
        // A user-based operator with no user typed is refused.
        refused(form, R.string.jqlf_err_no_user);

        text(form, R.id.jqlf_reporter_user, "bob");
        check(form, R.id.jqlf_due_check);
        select(form, R.id.jqlf_due_operator, 1);
        // A due date operator with no period is refused.
        refused(form, R.string.jqlf_err_no_period);
        assertEquals(filters, count());

        // versions come from the chosen projects: none chosen, none offered
        check(form, R.id.jqlf_affects_version_check);
        int shown = ShadowDialog.getShownDialogs().size();
        form.findViewById(R.id.jqlf_affects_version).performClick();
        waitFor(() -> form.getString(R.string.err_no_data_is_project_selected).equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one more dialog is shown, together with the toast asking for a project, even
        // though no versions can be offered.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        pick(form, R.id.jqlf_resolution_check, R.id.jqlf_resolution, "Fixed");
        text(form, R.id.jqlf_due_value, "1d");
        form.save(null);
        assertTrue(form.isFinishing());
        // The resolution "Fixed" becomes resolution=1, and due operator position 1 with "1d"
        // becomes "due <= -1d".
        assertEquals("resolution=1 AND reporter=\"bob\" AND  due <= -1d", filterColumn(filterId("Incomplete"), "jql"));
    }

    /**
     * Saves, idles so that the toast is posted, then checks that the form stays open and that the
     * toast shows the given error.
     */
    static void refused(JqlFilterFormEdit form, int error) {
        form.save(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isFinishing());
        assertEquals(form.getString(error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Counts the filter rows of every account, with no selection; try-with-resources closes the
     * cursor.
     */
    static int count() {
        try (android.database.Cursor c = cr().query(FilterTable.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void aLocalFilterIsDeletedAndAServerFilterHiddenThenRestored() {
        AccountDetail detail = signIn();
        ListFragment filters = listOf(detail, "filters");
        // Loads the server filter and its issues before it is deleted.
        reload(detail, "Alpha UI");
        long alphaUi = filterId("Alpha UI");
        assertEquals(Arrays.asList("ALPHA-1"), filterKeys(alphaUi));

        // Deleting a server filter only hides it: the row stays with hidden set to 1, and its
        // issue keys are cleared.
        contextMenu(filters, "name", "Alpha UI", R.id.m_delete);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> position(filters, "name", "Alpha UI") < 0);
        assertEquals("1", filterColumn(alphaUi, "hidden"));
        assertTrue(filterKeys(alphaUi).isEmpty());

        shadowOf(detail).clickMenuItem(R.id.m_restore_filters);
        // The restore dialog is found by its fragment tag.
        AlertDialog restore = dialog(detail, "restoreFilters");
        ListView hidden = (ListView) restore.findViewById(android.R.id.list);
        waitFor(() -> hidden.getCount() == 1);
        shadowOf(hidden).performItemClick(0);
        press(restore, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> position(filters, "name", "Alpha UI") >= 0);
        // Restoring sets hidden back to 0 on the same row.
        assertEquals("0", filterColumn(alphaUi, "hidden"));

        // a local filter made from the form's second preset, "My issues"
        shadowOf(detail).clickMenuItem(R.id.m_add_filter);
        JqlFilterFormEdit form = startNext(JqlFilterFormEdit.class);
        form.showPresets(null);
        // Index 1 is the form's second preset.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        form.save(null);
        String name = form.getString(R.string.filter_name_my_issues);
        long local = filterId(name);
        assertEquals("1", filterColumn(local, "local"));
        contextMenu(filters, "name", name, R.id.m_delete);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting a local filter removes its row entirely, so filterId no longer finds it, and
        // the list drops it.
        waitFor(() -> filterId(name) == 0 && position(filters, "name", name) < 0);
    }

    @Test
    public void eachCriterionOfALocalFilterBecomesJqlThatFindsItsIssues() {
        // Sets the harness account field directly instead of signing in, so no activity is
        // started.
        account = addServer("alice", "alice123");
        // Each case holds a filter definition as JSON in single quotes, followed by the issue keys
        // its JQL must find.
        String[][] cases = {
                {"{'assignee':{'position':2}}", "BETA-2"},
                {"{'reporter':{'position':0}}", "ALPHA-1"},
                {"{'reporter':{'position':1,'value1':'carol'},'assignee':{'position':3}}", "ALPHA-3", "BETA-1"},
                {"{'fixVersion':{'operator':'Not Empty'},'components':{'operator':'Empty'}}", "BETA-2"},
                {"{'affectsVersion':{'operator':'Any of','value':[{'id':10013}]}}", "BETA-1"},
                {"{'resolution':{'operator':'Any of','value':[{'id':1}]}}", "ALPHA-3"},
                {"{'priority':[{'id':3},{'id':2}],'issueType':[{'id':1}]}", "ALPHA-1", "BETA-1"},
                {"{'projects':[{'id':10001}],'status':[{'id':1}]}", "BETA-1", "BETA-2"},
                {"{'created':{'position':0}}", "ALPHA-4", "BETA-1", "BETA-2"},
                {"{'created':{'position':2,'value':'16d'}}", "ALPHA-1", "ALPHA-3"},
                {"{'updated':{'position':1,'value':'36h'},'projectKey':'BETA'}", "BETA-2"},
                {"{'dueDate':{'position':2,'position1':1,'value':'1w'}}", "ALPHA-2"},
                {"{'isWatching':true,'resolution':{'operator':'Empty'}}", "ALPHA-1", "BETA-1"}};
        for (String[] c : cases) {
            // Single quotes become double quotes for Gson, so no definition may contain an
            // apostrophe in its values.
            JsonLocalFilter2 definition = new Gson().fromJson(c[0].replace('\'', '"'), JsonLocalFilter2.class);
            ContentValues values = new ContentValues();
            values.put("account_id", account);
            values.put("name", c[0]);
            // JQL is built straight from the definition by JqlBuilder, without going through the
            // form.
            values.put("jql", new JqlBuilder().applyFilter(definition).build());
            values.put("local", true);
            // The new row id is parsed from the URI the insert returns.
            long filter = ContentUris.parseId(cr().insert(FilterTable.CONTENT_URI, values));
            SyncManager.startFilterSync(RuntimeEnvironment.getApplication(), filter);
            waitFor(() -> !SyncManager.isFilterSyncing(filter));
            // Both sides are sets, so key order and duplicates do not matter; a failure message
            // shows the definition and the JQL it produced.
            assertEquals(c[0] + " -> " + values.getAsString("jql"), new TreeSet<>(Arrays.asList(c).subList(1, c.length)),
                    new TreeSet<>(filterKeys(filter)));
        }
    }

    static void text(JqlFilterFormEdit form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    static void check(JqlFilterFormEdit form, int id) {
        ((CheckBox) form.findViewById(id)).setChecked(true);
    }

    /**
     * Idling lets the spinner's selection listener run, since the form may show or hide fields in
     * response.
     */
    static void select(JqlFilterFormEdit form, int id, int position) {
        ((Spinner) form.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ticks a criterion, opens its list (loaded from the server) and picks these values. */
    static void pick(JqlFilterFormEdit form, int checkId, int buttonId, String... values) {
        check(form, checkId);
        int shown = ShadowDialog.getShownDialogs().size();
        form.findViewById(buttonId).performClick();
        // Loading first shows a ProgressDialog, so the wait lasts until a newer dialog appears
        // that is the choice list itself.
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> wanted = Arrays.asList(values);
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their string form, so a wanted value with no exactly equal
            // label is skipped without failing.
            if (wanted.contains(String.valueOf(items.getItem(i)))) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        // Confirming applies the clicked items to the criterion.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
