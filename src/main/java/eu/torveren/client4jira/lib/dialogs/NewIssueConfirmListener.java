/*
 * OK handler for the new-issue dialog. It hands the chosen account, project and issue type ids,
 * each possibly null, to the host activity, which must implement ItemChangeListener.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.DialogInterface;

import eu.torveren.client4jira.lib.ItemChangeListener;

class NewIssueConfirmListener implements DialogInterface.OnClickListener {
    final NewIssueDialog dialog;

    NewIssueConfirmListener(NewIssueDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((ItemChangeListener)this.dialog.getActivity()).onItemChanged(this.dialog.accountId, this.dialog.projectId, this.dialog.issueTypeId);
    }
}
