/*
 * Handles the sort dialog's OK button. It reads the checked row of the list and both check boxes
 * and reports them to the dialog's listener.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import java.util.LinkedList;
import java.util.List;

class SortByClickListener implements DialogInterface.OnClickListener {
    final SortByDialog  dialog;
    final View  dialogView;

    SortByClickListener(SortByDialog dialog, View dialogView) {
        this.dialog = dialog;
        this.dialogView = dialogView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            ListView sortList = (ListView) dialogView.findViewById(android.R.id.list);
            int selected = sortList.getCheckedItemPosition();
            // The listener is called only if it exists and either a field is checked or reset is
            // ticked. When no field is checked, the order passed is null.
            if (this.dialog.listener != null && (this.dialog.resetBox.isChecked() || selected != -1)) {
                if (selected == -1)  {
                    this.dialog.listener.onSortBySelected(null,
                            this.dialog.descendingBox.isChecked(),
                            this.dialog.resetBox.isChecked());
                } else {
                    // Column names are taken in insertion order, matching the labels the adapter
                    // shows, so checked position 2 ("Created date") yields "created".
                    List<String> values = new LinkedList<>(SortByDialog.sortFields.values());
                    this.dialog.listener.onSortBySelected(values.get(selected),
                            this.dialog.descendingBox.isChecked(),
                            this.dialog.resetBox.isChecked());
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }
}
