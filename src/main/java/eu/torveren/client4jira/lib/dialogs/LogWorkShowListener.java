/*
 * Attaches a LogWorkClickListener to the log work dialog's positive button once it is shown, the
 * first point where AlertDialog has created the button.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

class LogWorkShowListener implements DialogInterface.OnShowListener {
	

	final LogWorkDialog owner;
	final AlertDialog dialog;

	LogWorkShowListener(LogWorkDialog owner, AlertDialog dialog) {
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		Button pos = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		
		pos.setOnClickListener(new LogWorkClickListener(this));
	}
}
