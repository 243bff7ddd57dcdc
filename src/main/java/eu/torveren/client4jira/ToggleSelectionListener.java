/*
 * Click handler that adds one subtask id to values.subtaskIds or removes it, using the clicked
 * view's activated state as the record of whether it is chosen.
 */
package eu.torveren.client4jira;

import android.view.View;

class ToggleSelectionListener implements View.OnClickListener {

    final SetValues values;
    private final long id;

    /**
     * for {@link SetValues#subtaskIds} toggling.
     * @param setValues parent
     * @param id 
     */
    ToggleSelectionListener(SetValues setValues, long id) {
        super();
        this.values = setValues;
        this.id = id;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View grid) {
        // Activated means the id is in the set, so the view's state and the set must agree from
        // the start.
        if (grid.isActivated()) {
            values.subtaskIds.remove(id);
            grid.setActivated(false);
        } else {
            values.subtaskIds.add(id);
            grid.setActivated(true);
        }
    }

}
