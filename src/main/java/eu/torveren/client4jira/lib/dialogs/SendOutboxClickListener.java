/*
 * Send handler for the outbox dialog. It saves the chosen radio option as index 0, 1 or 2 and the
 * send-selected flag, so the dialog reopens with them. It turns off the confirm preference if
 * remember was checked, then asks the host activity, which must be an Outbox, to send with that
 * choice.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.DialogInterface;

import eu.torveren.client4jira.Outbox;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;

class SendOutboxClickListener implements DialogInterface.OnClickListener {
    final SendOutboxDialog dialog;

    SendOutboxClickListener(SendOutboxDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        if (dialog.rememberChoiceBox.isChecked()) {
            // don't ask the user about things to send anymore
            AppUtils.setBooleanPreference(dialog.getActivity(), R.string.pk_confirm_what_to_send_outbox, false);
        }
        int sendChoiceId = dialog.sendChoiceGroup.getCheckedRadioButtonId();
        // Any other radio id, including -1 when none is checked, falls back to index 0, the same
        // as send_all.
        int sendChoiceIndex = 0;
        switch (sendChoiceId) {
            case R.id.send_all:
                sendChoiceIndex = 0;
                break;
            case R.id.send_comments:
                sendChoiceIndex = 1;
                break;
            case R.id.send_worklog:
                sendChoiceIndex = 2;
                break;
        }
        AppUtils.setIntPreference(dialog.getActivity(), "pk_send_choice", sendChoiceIndex);
        AppUtils.setBooleanPreferenceByKey(dialog.getActivity(), "pk_send_selected", dialog.sendSelectedBox.isChecked());

        // send outbox
        ((Outbox) dialog.getActivity()).sendOutbox(sendChoiceIndex, dialog.sendSelectedBox.isChecked());
    }
}
