package eu.torveren.client4jira.fragments;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.task.DeleteIssuesTask;

/**
 * Custom listener for click on "Always" button to avoid confirmation of
 * deleting issue.
 * Disables the confirmation preference and immediately runs {@link eu.torveren.client4jira.task.DeleteIssuesTask}.
 */
/*package*/ class DeleteAlwaysListener implements DialogInterface.OnClickListener {

    /**
     * Takes the same preferences instance that the confirmation check reads from.
     */
    final IssueViewFragment fragment;
    final SharedPreferences sharedPref;

    /*package*/ DeleteAlwaysListener(IssueViewFragment fragment, SharedPreferences sharedPref) {
        this.fragment = fragment;
        this.sharedPref = sharedPref;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // apply() writes asynchronously. The preference change is visible in memory at once, so
        // the next delete skips the dialog.
        sharedPref.edit()
                .putBoolean(fragment.getActivity().getString(R.string.pk_confirm_issue_delete), Boolean.FALSE)
                .apply();
        // The delete runs straight away, just like a confirmed "Yes".
        new DeleteIssuesTask(fragment.getActivity()).execute(fragment.issueId);
    }
}
