/*
 * Dialog button handler that checks the AssigneeDialog's selection with isSelectionValid. When the
 * check fails, it clears assigneeId to null and shows a short error toast. A valid selection is
 * left untouched.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.DialogInterface;
import android.widget.Toast;

import eu.torveren.client4jira.R;

class AssigneeInvalidClickListener implements DialogInterface.OnClickListener {
	final AssigneeDialog d;

	AssigneeInvalidClickListener(AssigneeDialog d) {
		this.d = d;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!d.isSelectionValid()) {
			d.assigneeId = null;
			Toast.makeText(d.getActivity(), R.string.err_invalid_assignee, Toast.LENGTH_SHORT).show();
		}
	}
}
