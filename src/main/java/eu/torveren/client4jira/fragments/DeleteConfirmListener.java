package eu.torveren.client4jira.fragments;

import android.content.DialogInterface;

import eu.torveren.client4jira.task.DeleteIssuesTask;

/*package*/ class DeleteConfirmListener implements DialogInterface.OnClickListener {

    /**
     * Issue id and activity are read at click time, not when the dialog was built.
     */
    final IssueViewFragment fragment;

    /*package*/ DeleteConfirmListener(IssueViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // getActivity() may be null if the fragment was detached while the dialog was showing.
        new DeleteIssuesTask(fragment.getActivity()).execute(fragment.issueId);
    }
}
