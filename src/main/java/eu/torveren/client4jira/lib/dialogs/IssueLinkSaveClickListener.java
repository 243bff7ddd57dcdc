/*
 * Routes the link dialog's OK button to IssueLinkDialog.save, which checks the typed key before
 * starting the link task.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.DialogInterface;

class IssueLinkSaveClickListener implements DialogInterface.OnClickListener {
	
	
	final IssueLinkDialog owner;

	IssueLinkSaveClickListener(IssueLinkDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.save();
	}
}
