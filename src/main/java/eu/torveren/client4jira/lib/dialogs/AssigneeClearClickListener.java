/*
 * Dialog button handler that sets the AssigneeDialog's assigneeId to null and leaves the rest of
 * its selection state as it is.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.DialogInterface;

class AssigneeClearClickListener implements DialogInterface.OnClickListener {
	final AssigneeDialog d;

	AssigneeClearClickListener(AssigneeDialog d) {
		this.d = d;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		d.assigneeId = null;
	}
}
