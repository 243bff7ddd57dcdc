/*
 * Multi-choice dialog listener that writes each item's checked state into the SparseBooleanArray
 * it was given, keyed by item index. The caller reads the choice from that same array.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;

class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    final JqlFilterFormEdit form;
    private final SparseBooleanArray selection;

    MultiChoiceListener(JqlFilterFormEdit edit, SparseBooleanArray selection) {
        form = edit;
        this.selection = selection;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selection.put(which, isChecked);
    }
    
}
