package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

/**
 * Shows the target view only while the spinner is at position 1 and hides it for every other
 * position.
 */
class VisibilityToggleListener implements AdapterView.OnItemSelectedListener {

    final JqlFilterFormEdit form;
    private final View target;

    /**
     * @param edit jql filter view
     * @param viewId viewID that will be shown / hidden
     */
    VisibilityToggleListener(JqlFilterFormEdit edit, int viewId) {
        form = edit;
        // The view is looked up once, so the form's layout must already be set when this listener
        // is created.
        target = form.findViewById(viewId);
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // INVISIBLE keeps the view's space in the layout, so the form does not shift when it is
        // toggled.
        target.setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // no interest in this event
    }

}
