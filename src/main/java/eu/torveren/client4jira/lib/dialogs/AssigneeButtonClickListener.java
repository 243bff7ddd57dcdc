/*
 * Forwards a click on the attached view to AssigneeDialog.updateVisibility, using the dialog
 * passed in at construction.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.view.View;

class AssigneeButtonClickListener implements View.OnClickListener {
	final AssigneeDialog d;

	AssigneeButtonClickListener(AssigneeDialog d) {
		this.d = d;
	}

	@Override
	public void onClick(View v) {
		d.updateVisibility();
	}
}
