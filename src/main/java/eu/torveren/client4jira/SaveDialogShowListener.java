/*
 * OnShowListener that holds the save-filter dialog and its input views. Once the dialog is shown,
 * it installs a SaveButtonClickListener on the positive button, and that listener reads the name,
 * description and sharing inputs through this object.
 */
package eu.torveren.client4jira;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

class SaveDialogShowListener implements DialogInterface.OnShowListener {

    final JqlSearch search;
    final AlertDialog dialog;
    final EditText nameField;
    final CheckBox sharedCheckBox;
    final RadioButton firstRadio;
    final RadioButton secondRadio;
    final EditText descriptionField;

    SaveDialogShowListener(JqlSearch search, AlertDialog dialog,
            EditText nameField, CheckBox sharedCheckBox, RadioButton firstRadio,
            RadioButton secondRadio, EditText descriptionField) {
        this.search = search;
        this.dialog = dialog;
        this.nameField = nameField;
        this.sharedCheckBox = sharedCheckBox;
        this.firstRadio = firstRadio;
        this.secondRadio = secondRadio;
        this.descriptionField = descriptionField;
    }

    @Override
    public void onShow(DialogInterface d) {
        // An AlertDialog's buttons exist only after it is shown. Replacing the listener also drops
        // the default auto-dismiss, so the dialog closes only when the save handler dismisses it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new SaveButtonClickListener(this));
    }
}
