/*
 * Handles a tap on a user suggestion. The tapped row of the dialog's userAdapter becomes
 * selectedUser, and assigneeId is cleared, so only the user choice stays set.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.view.View;
import android.widget.AdapterView;

import eu.torveren.client4jira.lib.view.IssueSuggestion;

class AssigneeItemClickListener implements AdapterView.OnItemClickListener {
	final AssigneeDialog d;

	AssigneeItemClickListener(AssigneeDialog d) {
		this.d = d;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		d.selectedUser = d.userAdapter.getItem(position);
		d.assigneeId = null;
	}
}
