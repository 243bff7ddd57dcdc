/*
 * Passes the index of the clicked dialog entry to the filter form's choice handler.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;

class JqlFilterChoiceListener implements android.content.DialogInterface.OnClickListener {
	final JqlFilterFormEdit form;
	JqlFilterChoiceListener(final JqlFilterFormEdit form) {
		this.form = form;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		form.onChoiceSelected(which);
	}
}
