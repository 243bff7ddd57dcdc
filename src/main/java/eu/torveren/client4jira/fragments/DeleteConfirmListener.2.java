package eu.torveren.client4jira.fragments;

import android.content.DialogInterface;

import eu.torveren.client4jira.task.DeleteIssuesTask;

import java.util.List;

/**
 * Positive button of the delete confirmation. Deletes the captured ids within the fragment's
 * current filter.
 */
class DeleteConfirmListener implements DialogInterface.OnClickListener {

    final IssueActionModeCallback actionCallback;
    final List<Long> ids;

    DeleteConfirmListener(IssueActionModeCallback actionCallback, List<Long> ids) {
        this.actionCallback = actionCallback;
        this.ids = ids;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // filterId is read when the button is clicked, not when the dialog was built.
        new DeleteIssuesTask(actionCallback.issuesFragment.getActivity(),
                actionCallback.issuesFragment.filterId).execute(ids.toArray(
                new Long[ids.size()]));
    }
}
