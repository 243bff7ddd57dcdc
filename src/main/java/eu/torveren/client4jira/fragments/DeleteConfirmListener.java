package eu.torveren.client4jira.fragments;

import android.content.DialogInterface;

import eu.torveren.client4jira.task.DeleteIssuesTask;

import java.util.List;

/**
 * Positive button of the delete confirmation: deletes the issue shown by a fragment, or the
 * captured ids within the list fragment's current filter.
 */
/*package*/ class DeleteConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Issue id and activity are read at click time, not when the dialog was built.
     */
    final IssueViewFragment fragment;

    final IssueActionModeCallback actionCallback;
    final List<Long> ids;

    /*package*/ DeleteConfirmListener(IssueViewFragment fragment) {
        this.fragment = fragment;
        this.actionCallback = null;
        this.ids = null;
    }

    DeleteConfirmListener(IssueActionModeCallback actionCallback, List<Long> ids) {
        this.fragment = null;
        this.actionCallback = actionCallback;
        this.ids = ids;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (actionCallback == null) {
            // getActivity() may be null if the fragment was detached while the dialog was showing.
            new DeleteIssuesTask(fragment.getActivity()).execute(fragment.issueId);
            return;
        }
        // filterId is read when the button is clicked, not when the dialog was built.
        new DeleteIssuesTask(actionCallback.issuesFragment.getActivity(),
                actionCallback.issuesFragment.filterId).execute(ids.toArray(
                new Long[ids.size()]));
    }
}
