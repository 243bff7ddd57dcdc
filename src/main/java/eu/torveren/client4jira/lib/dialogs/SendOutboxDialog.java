/*
 * Builds the outbox send dialog and restores the last send choice and send-selected state from
 * preferences. The three views are kept in package fields because SendOutboxClickListener reads
 * them when the send button is pressed.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;

public class SendOutboxDialog extends DialogFragment {
    CheckBox sendSelectedBox;
    CheckBox rememberChoiceBox;
    RadioGroup sendChoiceGroup;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.ttl_send_outbox)
                .setPositiveButton(R.string.send_to_server, new SendOutboxClickListener(this))
                .setNegativeButton(android.R.string.cancel, null);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_outbox_send, null);
        sendSelectedBox = (CheckBox) view.findViewById(R.id.send_selected);
        rememberChoiceBox = (CheckBox) view.findViewById(R.id.remember_this_choice);
        sendChoiceGroup = (RadioGroup) view.findViewById(R.id.send_rg);
        // The box stays unchecked when the preference has never been saved.
        sendSelectedBox.setChecked(AppUtils.getBooleanPreferenceByKey(getActivity(), "pk_send_selected", false));
        // Index 0, 1 and 2 map to send_all, send_comments and send_worklog, the same order
        // SendOutboxClickListener writes; any other value leaves the radio group as the layout
        // defines it.
        int sendChoiceIndex = AppUtils.getIntPreference(getActivity(), "pk_send_choice", 0);
        switch (sendChoiceIndex) {
            case 0:
                ((RadioButton)view.findViewById(R.id.send_all)).setChecked(true);
                break;
            case 1:
                ((RadioButton)view.findViewById(R.id.send_comments)).setChecked(true);
                break;
            case 2:
                ((RadioButton)view.findViewById(R.id.send_worklog)).setChecked(true);
                break;
        }
        builder.setView(view);
        return builder.create();
    }
}
