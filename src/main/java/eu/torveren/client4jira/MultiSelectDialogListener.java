/*
 * Handles the buttons of a multi-choice dialog: the positive button applies the edited selection
 * to one filter field, and any other button rolls the selection back to how it was when this
 * listener was made.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;

import eu.torveren.client4jira.json.AbstractJiraJsonObject;

import java.util.List;

class MultiSelectDialogListener implements android.content.DialogInterface.OnClickListener {
	private final List<? extends AbstractJiraJsonObject> items;
	private final SparseBooleanArray selection;
	private final int fieldId;
	// the original selection, backed up before making changes in the dialog
	final SparseBooleanArray savedSelection;
	final JqlFilterFormEdit form;
	
	MultiSelectDialogListener( final JqlFilterFormEdit form, final List<?
			extends AbstractJiraJsonObject> items, final SparseBooleanArray
			selection, final int fieldId ) {
		this.form = form;
		this.items = items;
		this.selection = selection;
		this.fieldId = fieldId;
		// The clone is taken at construction, so this listener has to be created before the dialog
		// starts changing the shared selection.
		savedSelection = selection.clone();
	}

	@Override
	public void onClick( DialogInterface dialog, int which ) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			form.applySelection(fieldId, items, selection);
			if (fieldId == R.id.jqlf_project) {
			}
		} else {
			// The array is refilled in place instead of being replaced, so every holder of this
			// same array object sees the rollback.
			selection.clear();
			for (int i = 0; i < savedSelection.size(); ++i) {
				selection.put( savedSelection.keyAt( i ),
						savedSelection.valueAt( i ) );
			}
		}
	}
}
