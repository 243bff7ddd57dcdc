/*
 * Handles the OK button of the export dialog that SettingsClickListener builds. It reads the
 * password field when the button is clicked, so the exporter gets the text typed just before
 * confirming.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

class ExportConfirmListener implements DialogInterface.OnClickListener {

    final SettingsClickListener clickListener;
    final Context context;
    /**
     * This is the field shown in the dialog; if left blank, an empty string is passed on as the
     * password.
     */
    final EditText passwordInput;

    ExportConfirmListener(SettingsClickListener clickListener, Context context, EditText passwordInput) {
        this.clickListener = clickListener;
        this.context = context;
        this.passwordInput = passwordInput;
    }

    @Override
    public void onClick(DialogInterface di, int bId) {
        // Export the preferences, using the entered (optional) password.
        eu.torveren.client4jira.lib.PreferencesExporter.export(context, passwordInput.getText().toString());
    }
}
