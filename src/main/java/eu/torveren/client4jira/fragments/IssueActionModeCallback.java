/*
 * Drives the contextual action bar for multi-selected issue rows. As rows are checked, it records
 * each list position and its row id in the fragment's checkedIds and keeps the title showing the
 * selected count. On a menu click it copies the checked ids into a list and applies one batch
 * action. Editing values opens SetValues only when all selected issues share one project. Marking
 * read writes the viewed time row by row, while watching and deleting pass the ids to background
 * tasks, deleting either directly or through a confirmation dialog. The checked ids are cleared
 * when the action mode ends, so each new mode starts empty.
 */
package eu.torveren.client4jira.fragments;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.SetValues;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.task.DeleteIssuesTask;
import eu.torveren.client4jira.task.SetWatcherTask;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class IssueActionModeCallback implements AbsListView.MultiChoiceModeListener {

    /**
     * Owning list fragment; its checkedIds are changed here, and its accountId, projectId,
     * filterId and preferences are read for the actions.
     */
    final IssuesListFragment issuesFragment;

    IssueActionModeCallback(IssuesListFragment fragment) {
        issuesFragment = fragment;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        if (checked) {
            // Keyed by list position so an unchecked row can be removed by position alone; the
            // stored value is the row id that every action works on.
            issuesFragment.checkedIds.append(position, id);
        } else {
            issuesFragment.checkedIds.delete(position);
        }
        // The count is passed twice: once to pick the plural form and once as the format argument
        // shown in the title.
        mode.setTitle(issuesFragment.getResources().getQuantityString(R.plurals.selected_issues,
                issuesFragment.checkedIds.size(), issuesFragment.checkedIds.size()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.cab_issues, menu);
        // Shows the count already present when the mode starts, before any further check changes.
        mode.setTitle(issuesFragment.getResources().getQuantityString(R.plurals.selected_issues,
                issuesFragment.checkedIds.size(), issuesFragment.checkedIds.size()));
        JiraLog.debug(mode.getCustomView());
        // Returning true lets the action mode start; false would cancel it.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False tells the framework nothing changed, so the menu stays as inflated in
        // onCreateActionMode.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // SparseArray values are read in key order, so the list holds ids by ascending list
        // position.
        List<Long> ids = new LinkedList<Long>();
        for (int i = 0; i < issuesFragment.checkedIds.size(); i++) {
            ids.add(issuesFragment.checkedIds.valueAt(i));
        }

        switch (item.getItemId()) {
            case R.id.m_issue_set_values:
                // Builds text such as "5,9,12" for the IN clause; the delete below removes the
                // trailing comma.
                StringBuilder sbIds = new StringBuilder();
                for (Long id : ids.toArray(new Long[]{})) {
                    sbIds.append(id).append(",");
                }
                sbIds.delete(sbIds.length() - 1, sbIds.length());

                // One row comes back per distinct project among the selected ids, so a count of
                // exactly 1 means they all belong to the same project.
                final Cursor cursor = issuesFragment.getActivity().getContentResolver().query(
                        IssueTable.CONTENT_URI,
                        new String[]{"DISTINCT project_id AS CNT"},
                        "_id IN (" + sbIds.toString() + ")", null, null);
                boolean sameProject = cursor.getCount() == 1;
                cursor.close();
                if (sameProject) {
                    Bundle bundle = new Bundle();
                    // If the fragment has no account or project of its own, both are looked up
                    // from the first selected issue, whose project the check above shows is shared
                    // by all.
                    if (issuesFragment.accountId == 0 || issuesFragment.projectId == 0) {
                        Map<String, Long> projectAccountIds =
                                issuesFragment.loadAccountProjectIds(ids.get(0));
                        bundle.putLong("project_id",
                                projectAccountIds.get("project_id"));
                        bundle.putLong("account_id",
                                projectAccountIds.get("account_id"));
                    } else {
                        bundle.putLong("project_id", issuesFragment.projectId);
                        bundle.putLong("account_id", issuesFragment.accountId);
                    }
                    // Bundle takes a primitive long array, so the boxed ids are unboxed one by one
                    // in list order.
                    long[] arrIds = new long[ids.size()];
                    int i = 0;
                    for (Long id : ids) {
                        arrIds[i] = id;
                        i++;
                    }
                    bundle.putLongArray("id", arrIds);
                    Intent intent = new Intent(issuesFragment.getActivity(), SetValues.class);
                    intent.putExtras(bundle);
                    issuesFragment.startActivity(intent);
                    // The mode closes only after launching; on the mixed-project error below it
                    // stays open with the selection kept.
                    mode.finish();
                } else {
                    if (issuesFragment.getActivity() instanceof DrawerActivity) {
                        ((DrawerActivity) issuesFragment.getActivity())
                                .showErrorMessageResource(R.string.err_issue_operation_diff_projects);
                    } else {
                        AppUtils.showToastOnMain(
                                issuesFragment.getActivity(),
                                R.string.err_issue_operation_diff_projects,
                                null);
                    }
                }
                break;
            case R.id.m_issue_mark_read:
                // One timestamp for the whole batch, written to each issue through its own row
                // URI.
                long markDate = System.currentTimeMillis();
                ContentResolver resolver = issuesFragment.getActivity().getContentResolver();
                for (Long id : ids) {
                    ContentValues values = new ContentValues();
                    values.put("viewed", markDate);
                    resolver.update(ContentUris.withAppendedId(IssueTable.CONTENT_URI, id), values,
                            null, null);
                }
                mode.finish();
                break;
            case R.id.m_issue_watch:
                new SetWatcherTask(issuesFragment.getActivity()).execute(ids.toArray(
                        new Long[ids.size()]));
                mode.finish();
                break;
            case R.id.m_issue_delete:
                SharedPreferences sharedPreferences = issuesFragment.getSharedPreferences();

                // Confirmation is asked unless the preference has been stored as false.
                if (sharedPreferences.getBoolean(
                        issuesFragment.getActivity().getString(R.string.pk_confirm_issue_delete),
                        true)) {
                    AlertDialog.Builder confirmBox = new AlertDialog.Builder(
                            issuesFragment.getActivity());

                    Resources res = issuesFragment.getResources();
                    // For 2 ids the message is the delete text, a space, the pluralised "2 issues"
                    // form, a full stop, then the are-you-sure text on a new line.
                    confirmBox.setMessage(issuesFragment.getActivity().getString(R.string
                            .msg_delete_issues)
                            + " " + res.getQuantityString(R.plurals.issues_count_lowercase,
                            ids.size(), ids.size()) + ".\r\n"
                            + issuesFragment.getActivity().getString(R.string
                            .dlg_confirm_are_you_sure));
                    confirmBox.setTitle(R.string.ttl_confirm_delete_issue);
                    // Yes and Always each get a listener holding this callback and the id list; No
                    // just closes the dialog.
                    confirmBox.setPositiveButton(R.string.yes, new DeleteConfirmListener(this, ids));
                    confirmBox.setNeutralButton(R.string.always, new IssueDeleteConfirmListener
                            (this, sharedPreferences, ids));
                    confirmBox.setNegativeButton(R.string.no, null);

                    confirmBox.create().show();
                } else {
                    new DeleteIssuesTask(issuesFragment.getActivity(), issuesFragment.filterId)
                            .execute(ids.toArray(new Long[ids.size()]));
                }
                // The mode closes before the dialog is answered; clearing checkedIds in
                // onDestroyActionMode leaves the ids list built above untouched.
                mode.finish();
                return true;
            default:
                return false;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Drops the selection so the next action mode starts with no checked rows.
        issuesFragment.checkedIds.clear();
    }
}
