/*
 * Handles picks from the dialog's recent-assignee list. The first onItemSelected call is skipped,
 * such as the initial selection an AdapterView reports when it is filled. Each later pick clears
 * selectedUser, copies the row's id into assigneeId and copies the row's label into assigneeInput.
 * A row id of 0, or nothing selected, clears both the id and the text.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import eu.torveren.client4jira.lib.JiraOption;

class AssigneeSelectListener implements AdapterView.OnItemSelectedListener {
	final AssigneeDialog d;
	private boolean ignoreFirstSelection;

	AssigneeSelectListener(AssigneeDialog d) {
		this.d = d;
		// Starts true so the first selection callback changes nothing; it is set to false after
		// that call, whatever the pick was.
		ignoreFirstSelection = true;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (!ignoreFirstSelection) {
			d.selectedUser = null;
			d.assigneeId = d.recentAdapter.getItem(position).id;
			// A row id of 0 stands for no assignee, so the id and the input text are both cleared
			// instead of kept.
			if (d.assigneeId.longValue() == 0L) {
				d.assigneeId = null;
				d.assigneeInput.setText(null);
			} else {
				// The label is read from the row view's text1 so the input shows the same text as
				// the picked row; the dropdown is then closed.
				TextView tv = (TextView) view.findViewById(android.R.id.text1);
				d.assigneeInput.setText(tv.getText());
				d.assigneeInput.dismissDropDown();
			}
		}
		ignoreFirstSelection = false;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		d.assigneeId = null;
		d.assigneeInput.setText(null);
	}
}
