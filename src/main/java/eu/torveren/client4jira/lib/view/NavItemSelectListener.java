/*
 * Reacts to picks in the navigation spinner by closing the owning DrawerActivity's drawer and
 * starting the screen for the chosen ProjectItem. The item's ids choose the target: a parent id
 * opens IssueList, a missing project id opens AccountDetail, and anything else opens
 * ProjectDetail. The first selection event after construction is dropped.
 */
package eu.torveren.client4jira.lib.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import eu.torveren.client4jira.AccountDetail;
import eu.torveren.client4jira.IssueList;
import eu.torveren.client4jira.ProjectDetail;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.ProjectItem;
import eu.torveren.client4jira.lib.JiraLog;

/**
 * OnItemSelected listener for ActionBar navigation. Starts the appropriate activity for selected filter, server or project.
 */
public class NavItemSelectListener implements AdapterView.OnItemSelectedListener {
    /** The spinner triggers on selection on initial onCreate. So we ignore that. */
    private boolean skipInitial = true;
    /**
     * Owning activity; its drawer is closed before every launch.
     */
    private final DrawerActivity callback;

    public NavItemSelectListener(DrawerActivity activity) {
        callback = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the very first callback is dropped; the flag then stays false, so every later
        // callback starts an activity.
        if (skipInitial) {
            skipInitial = false;
            return;
        }
        callback.closeDrawer();
        // Uses the adapter's current selection rather than position, so the adapter must hold
        // ProjectItem values.
        ProjectItem item = (ProjectItem) parent.getSelectedItem();

        final Intent intent;
        final Context context = view.getContext();
        // Order matters: an item with a parent id counts as a filter even if it also has a project
        // id.
        if (item.getParentId() != null) {
            // filter
            intent = new Intent(view.getContext(), IssueList.class);
            intent.putExtra("id", item.getParentId());
            intent.putExtra("issue_list_mode", 0);
        } else if (item.getProjectId() == null) {
            // server
            intent = new Intent(context, AccountDetail.class);
        } else {
            // project
            intent = new Intent(context, ProjectDetail.class);
        }
        // The account id goes to every target; the project id is added whenever present, so filter
        // items may carry it too.
        intent.putExtra("account_id", item.getAccountId());
        if (item.getProjectId() != null) {
            intent.putExtra("project_id", item.getProjectId());
        }
        // NEW_TASK allows launching from a non-activity context, and CLEAR_TOP clears activities
        // above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
        JiraLog.debug("STARTED ACTIVITY...");
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        JiraLog.debug("Nothing selected");
    }
}
