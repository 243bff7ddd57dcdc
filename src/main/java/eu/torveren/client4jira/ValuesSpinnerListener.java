/*
 * Listener for the assignee spinner. It skips the first selection event, which Android delivers
 * for the initial item when the spinner is laid out. Each later choice copies the item's id into
 * selectedAssigneeId and its label into assigneeInput. An id of 0 clears both, and so does a lack
 * of any selection.
 */
package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class ValuesSpinnerListener implements AdapterView.OnItemSelectedListener {

    final SetValues values;
    private boolean firstSelection;

    /**
     * @param setValues 
     */
    ValuesSpinnerListener(SetValues setValues) {
        this.values = setValues;
        firstSelection = true;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Without this check, laying out the spinner would overwrite an assignee that had already
        // been chosen.
        if (!firstSelection) {
            values.selectedAssigneeId = values.assigneeSpinnerAdapter.getItem(position).id;
            // an entry with id 0 clears the selection
            if (values.selectedAssigneeId == 0L) {
                values.selectedAssigneeId = null;
                values.assigneeInput.setText(null);
            } else {
                // The label is read from the row's text1 view, so the row layout must contain one.
                TextView selectedItem = (TextView) view.findViewById(android.R.id.text1);
                values.assigneeInput.setText(selectedItem.getText());
                // Closes the dropdown that the autocomplete input may open after its text is set.
                values.assigneeInput.dismissDropDown();
            }
        }
        firstSelection = false;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        values.selectedAssigneeId = null;
        values.assigneeInput.setText(null);
    }

}
