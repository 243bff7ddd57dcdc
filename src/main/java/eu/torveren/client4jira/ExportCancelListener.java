/*
 * Handles the Cancel button of the preferences export dialog by doing nothing, so pressing it only
 * closes the dialog.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;

class ExportCancelListener implements DialogInterface.OnClickListener {

    final SettingsClickListener clickListener;

    ExportCancelListener(SettingsClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface di, int bId) {
        // Nothing.
    }
}
