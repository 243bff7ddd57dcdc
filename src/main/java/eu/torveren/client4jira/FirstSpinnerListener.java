/*
 * Spinner listener that forwards each selected position to the form's onSpinnerItemSelected
 * together with FIRST_SPINNER_TARGETS. The form then decides what the choice changes. A cleared
 * selection is ignored.
 */
package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

class FirstSpinnerListener implements AdapterView.OnItemSelectedListener {

    final JqlFilterFormEdit form;

    /**
     * @param edit
     */
    FirstSpinnerListener(JqlFilterFormEdit edit) {
        form = edit;
    }
    
    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Passing a different targets constant is all that separates this class from the second
        // spinner's listener.
        form.onSpinnerItemSelected(position, JqlFilterFormEdit.FIRST_SPINNER_TARGETS);
    }
    
    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // no interest in this event
    }
    
}
