/*
 * Robolectric tests for creating and editing issues, running workflow transitions, and setting
 * values in bulk on one issue, on several issues picked from a list, or on subtasks. Each test
 * fills in the form views, saves, and waits with waitFor for the activity to finish. It then
 * checks the server's JSON through fields and, where the change should also show locally, the
 * local row through column. newIssueForm and pickTransition drive the dialogs that come before a
 * form opens.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import eu.torveren.client4jira.widget.DateTimeTextView;

/** Create, edit and transition an issue; set values on one, several and subtasks. */
public class IssueEditJobsTest extends IssueJobsHarness {

    /** New issue from the server list: the dialog's server, project and type, then the create form. */
    private IssueEdit newIssueForm(String project, String type) {
        // The new account is stored in the harness field, so later helpers work against it.
        account = addServer("alice", "alice123");
        AccountList list = start(AccountList.class, new Intent());
        shadowOf(list).clickMenuItem(R.id.m_issue_new);
        // Waits for the dialog that asks for server, project and type.
        waitFor(() -> dialog() != null);
        AlertDialog dialog = (AlertDialog) dialog();
        select((Spinner) dialog.findViewById(R.id.ni_project), project);
        select((Spinner) dialog.findViewById(R.id.ni_issue_type), type);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        IssueEdit edit = startNext(IssueEdit.class);
        // The form is ready only once the preparing indicator is gone and the fields have been
        // built.
        waitFor(() -> edit.findViewById(R.id.preparing).getVisibility() == View.GONE);
        return edit;
    }

    @Test
    public void createIssueFromNewIssueDialog() {
        IssueEdit edit = newIssueForm("Beta", "Task");
        ((EditText) field(edit, "summary")).setText("Document the error codes");
        ((EditText) field(edit, "description")).setText("List every code the API returns.");
        select(field(edit, "priority"), "Minor");
        ((EditText) field(edit, "labels")).setText("docs, api");
        edit.save(null);
        waitFor(edit::isFinishing);

        // The created issue takes the next key in the chosen project.
        JsonObject created = fields("BETA-3");
        assertEquals("Document the error codes", created.get("summary").getAsString());
        assertEquals("List every code the API returns.", created.get("description").getAsString());
        assertEquals("Task", created.getAsJsonObject("issuetype").get("name").getAsString());
        assertEquals("Minor", created.getAsJsonObject("priority").get("name").getAsString());
        // The reporter is the user who created the issue.
        assertEquals("alice", created.getAsJsonObject("reporter").get("name").getAsString());
        assertEquals("[\"docs\",\"api\"]", created.get("labels").toString());
        // After a successful create, the new issue opens with its key as the title, and the local
        // row's name column holds the summary.
        IssueView view = startNext(IssueView.class);
        assertEquals("BETA-3", view.getTitle().toString());
        assertEquals("Document the error codes", column("BETA-3", "name"));
    }

    @Test
    public void missingSummaryIsRefusedAndShown() {
        IssueEdit edit = newIssueForm("Alpha", "Bug");
        edit.save(null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server's message about the missing summary is shown after a fixed prefix line.
        assertEquals("Creating the issue failed\nYou must specify a summary of the issue.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // The number of issues is unchanged, so nothing was created.
        assertEquals(6, server.issueKeys().size());
    }

    @Test
    public void editIssueSendsTheChangedFields() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_edit_issue);
        IssueEdit edit = startNext(IssueEdit.class);
        waitFor(() -> edit.findViewById(R.id.preparing).getVisibility() == View.GONE);
        ((EditText) field(edit, "summary")).setText("Login button dead on 4 inch screens");
        ((EditText) field(edit, "components")).setText("UI, Backend");
        ((EditText) field(edit, "assignee")).setText("carol");
        select(field(edit, "customfield_10001"), "Low");
        // The button reveals the comment box, which is then sent along with the edit.
        edit.findViewById(R.id.edit_issue_add_comment).performClick();
        ((EditText) edit.findViewById(R.id.edit_issue_comment)).setText("Renamed after triage.");
        edit.save(null);
        waitFor(edit::isFinishing);

        JsonObject changed = fields("ALPHA-1");
        assertEquals("Login button dead on 4 inch screens", changed.get("summary").getAsString());
        // Components keep the order in which they were typed.
        assertEquals("UI", changed.getAsJsonArray("components").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Backend", changed.getAsJsonArray("components").get(1).getAsJsonObject().get("name").getAsString());
        assertEquals("carol", changed.getAsJsonObject("assignee").get("name").getAsString());
        assertEquals("Low", changed.getAsJsonObject("customfield_10001").get("value").getAsString());
        assertEquals("Renamed after triage.", changed.getAsJsonObject("comment").getAsJsonArray("comments").get(2)
                .getAsJsonObject().get("body").getAsString());
        // Priority was not edited, so it keeps the same id.
        assertEquals("3", changed.get("priority").getAsJsonObject().get("id").getAsString());
        waitFor(() -> "Carol Cooper".equals(column("ALPHA-1", "assignee")));
        assertEquals("Login button dead on 4 inch screens", column("ALPHA-1", "name"));
    }

    /** The issue's Transition menu: the list of transitions, then the one named. */
    private void pickTransition(IssueView view, String name) {
        shadowOf(view).clickMenuItem(R.id.m_issue_transition);
        // Waits until the transition list dialog has loaded.
        waitFor(() -> dialog() instanceof AlertDialog && ((AlertDialog) dialog()).getListView() != null);
        AlertDialog list = (AlertDialog) dialog();
        for (int i = 0; i < list.getListView().getCount(); i++) {
            // Items are matched by their string form against the transition name.
            if (name.equals(String.valueOf(list.getListView().getItemAtPosition(i)))) {
                shadowOf(list.getListView()).performItemClick(i);
                waitFor(() -> true);
                return;
            }
        }
        // Reaching this point means the workflow does not offer the named transition from the
        // issue's current state.
        throw new AssertionError(name + " not offered");
    }

    @Test
    public void transitionWithAScreenGoesThroughTheForm() {
        IssueView view = openIssue("ALPHA-1");
        pickTransition(view, "Resolve Issue");
        IssueEdit edit = startNext(IssueEdit.class);
        waitFor(() -> edit.findViewById(R.id.preparing).getVisibility() == View.GONE);
        // A transition that has a screen opens the edit form with that screen's fields, in the
        // order listed.
        assertTrue(screen(edit).startsWith("Resolve Issue|ALPHA-1|Resolution|Fixed|Fix Version/s|1.1|Comment"));
        select(field(edit, "resolution"), "Won't Fix");
        ((EditText) field(edit, "comment")).setText("Works as designed.");
        edit.save(null);
        waitFor(edit::isFinishing);
        JsonObject resolved = fields("ALPHA-1");
        assertEquals("Resolved", resolved.getAsJsonObject("status").get("name").getAsString());
        assertEquals("Won't Fix", resolved.getAsJsonObject("resolution").get("name").getAsString());
        assertEquals("Works as designed.", resolved.getAsJsonObject("comment").getAsJsonArray("comments").get(2)
                .getAsJsonObject().get("body").getAsString());
        waitFor(() -> "Resolved".equals(column("ALPHA-1", "status")));
    }

    @Test
    public void transitionWithoutAScreenRunsAtOnce() {
        IssueView view = openIssue("ALPHA-1");
        pickTransition(view, "Start Progress");
        // A transition without a screen runs straight away and updates the local status.
        waitFor(() -> "In Progress".equals(column("ALPHA-1", "status")));
        assertEquals("In Progress", fields("ALPHA-1").getAsJsonObject("status").get("name").getAsString());
        // No form activity was started.
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void setValuesOnOneIssue() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_set_values);
        SetValues values = startNext(SetValues.class);
        // Each section is enabled by its checkbox; only checked sections are sent.
        values.findViewById(R.id.sv_priority_checkbox).performClick();
        select((Spinner) values.findViewById(R.id.sv_priority), "Critical");
        values.findViewById(R.id.sv_due_date_checkbox).performClick();
        Calendar due = Calendar.getInstance();
        due.set(2030, Calendar.MARCH, 5);
        ((DateTimeTextView) values.findViewById(R.id.sv_due_date)).setValue(due);
        values.findViewById(R.id.sv_assignee_checkbox).performClick();
        values.findViewById(R.id.sv_assignee_set).performClick();
        suggest((AutoCompleteTextView) values.findViewById(R.id.sv_assignee_autocomplete), "car", "Carol Cooper");
        values.findViewById(R.id.sv_components_checkbox).performClick();
        // Add mode keeps the existing component and appends the new one, which gives "UI,Docs".
        values.findViewById(R.id.sv_components_add).performClick();
        suggest((AutoCompleteTextView) values.findViewById(R.id.sv_components), "Do", "Docs");
        values.findViewById(R.id.sv_fix_version_checkbox).performClick();
        // Set mode replaces the existing fix versions with the one picked.
        values.findViewById(R.id.sv_fix_version_set).performClick();
        suggest((AutoCompleteTextView) values.findViewById(R.id.sv_fix_version), "2", "2.0");
        values.findViewById(R.id.sv_labels_checkbox).performClick();
        // Remove mode takes "ui" out of the labels ["login","ui"], which leaves ["login"].
        values.findViewById(R.id.sv_label_remove).performClick();
        ((EditText) values.findViewById(R.id.sv_label)).setText("ui");
        values.findViewById(R.id.edit_issue_add_comment).performClick();
        ((EditText) values.findViewById(R.id.edit_issue_comment)).setText("Triaged.");
        values.save(null);
        waitFor(values::isFinishing);
        JsonObject set = fields("ALPHA-1");
        assertEquals("Critical", set.getAsJsonObject("priority").get("name").getAsString());
        assertEquals("2030-03-05", set.get("duedate").getAsString());
        assertEquals("carol", set.getAsJsonObject("assignee").get("name").getAsString());
        assertEquals("UI,Docs", names(set.getAsJsonArray("components")));
        assertEquals("2.0", names(set.getAsJsonArray("fixVersions")));
        assertEquals("[\"login\"]", set.get("labels").toString());
        assertEquals("Triaged.", set.getAsJsonObject("comment").getAsJsonArray("comments").get(2)
                .getAsJsonObject().get("body").getAsString());
        waitFor(() -> "Carol Cooper".equals(column("ALPHA-1", "assignee")));
        assertEquals("Critical", column("ALPHA-1", "priority"));
    }

    @Test
    public void setValuesOnSeveralIssuesFromTheListsActionMode() {
        openIssue("ALPHA-1");
        openIssue("ALPHA-2");
        // the unread list (both are unread), two rows checked, then Set values in the action mode
        IssueList list = start(IssueList.class, new Intent().putExtra("issue_list_mode", 3).putExtra("account_id", account));
        ListFragment issues = (ListFragment) list.getSupportFragmentManager().findFragmentByTag("list");
        waitFor(() -> issues.getListAdapter() != null && issues.getListAdapter().getCount() == 3);
        ListView rows = issues.getListView();
        rows.setItemChecked(0, true);
        rows.setItemChecked(1, true);
        waitFor(() -> true);
        // The list's private choice action mode is read by reflection to reach its menu, because
        // the test has no other handle on it.
        ActionMode mode = ReflectionHelpers.getField(rows, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.m_issue_set_values, 0);
        SetValues values = startNext(SetValues.class);
        // The form shows how many issues it will change.
        assertTrue(screen(values).contains("2 issues selected"));
        values.findViewById(R.id.sv_labels_checkbox).performClick();
        values.findViewById(R.id.sv_label_add).performClick();
        ((EditText) values.findViewById(R.id.sv_label)).setText("release");
        values.save(null);
        waitFor(values::isFinishing);

        // Adding appends "release" to each selected issue's labels, and issues that were not
        // selected keep theirs.
        assertEquals("[\"login\",\"ui\",\"release\"]", fields("ALPHA-1").get("labels").toString());
        assertEquals("[\"release\"]", fields("ALPHA-2").get("labels").toString());
        assertEquals("[]", fields("ALPHA-4").get("labels").toString());
    }

    @Test
    public void setValuesOnSubtasksInheritsFromTheParent() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_set_values_subtasks);
        SetValues values = startNext(SetValues.class);
        // Waits until the subtask list has loaded.
        waitFor(() -> screen(values).contains("ALPHA-4"));
        values.findViewById(R.id.sv_fix_version_checkbox).performClick();
        // Inherit copies the parent's value to each subtask.
        values.findViewById(R.id.sv_fix_version_inherit).performClick();
        values.findViewById(R.id.sv_labels_checkbox).performClick();
        values.findViewById(R.id.sv_label_inherit).performClick(); // the parent's labels, joined and split again
        values.findViewById(R.id.sv_assignee_checkbox).performClick();
        values.findViewById(R.id.sv_assignee_unassign).performClick();
        values.save(null);
        waitFor(values::isFinishing);

        // The subtask now has the parent's fix version.
        assertEquals("1.1", names(fields("ALPHA-4").getAsJsonArray("fixVersions")));
        assertEquals("[\"login\",\"ui\"]", fields("ALPHA-4").get("labels").toString());
        assertTrue(fields("ALPHA-4").get("assignee").isJsonNull());
        // Only the subtasks change; the parent keeps its own assignee.
        assertEquals("bob", fields("ALPHA-1").getAsJsonObject("assignee").get("name").getAsString());
    }
}
