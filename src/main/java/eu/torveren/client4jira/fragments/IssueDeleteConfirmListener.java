/*
 * Confirms a bulk issue delete from the issue action mode. On click it clears the
 * delete-confirmation preference, then starts a task that deletes the given issues, scoped by the
 * issues fragment's filter id.
 */
package eu.torveren.client4jira.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.task.DeleteIssuesTask;

import java.util.List;

class IssueDeleteConfirmListener implements DialogInterface.OnClickListener {
    final IssueActionModeCallback fragment;
    final SharedPreferences prefs;
    /**
     * This is a raw list, so each element must be a Long; toArray into a Long array throws
     * ArrayStoreException otherwise.
     */
    final List issueIds;

    IssueDeleteConfirmListener(IssueActionModeCallback callback, SharedPreferences prefs, List issueIds) {
        this.fragment = callback;
        this.prefs = prefs;
        this.issueIds = issueIds;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Writing false under this key is stored asynchronously through apply(), before the delete
        // task starts.
        this.prefs.edit().putBoolean(this.fragment.issuesFragment.getActivity().getString(R.string.pk_confirm_issue_delete), false).apply();
        (new DeleteIssuesTask(this.fragment.issuesFragment.getActivity(), this.fragment.issuesFragment.filterId)).execute((Long[]) this.issueIds.toArray(new Long[this.issueIds.size()]));
    }
}
