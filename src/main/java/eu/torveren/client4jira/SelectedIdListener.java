/*
 * Click listener that stores the id of the clicked assignee in values.selectedAssigneeId,
 * replacing any earlier choice.
 */
package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

class SelectedIdListener implements AdapterView.OnItemClickListener {

    final SetValues values;

    /**
     * @param setValues 
     */
    SelectedIdListener(SetValues setValues) {
        super();
        values = setValues;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is looked up in assigneeAdapter, so the clicked list must be backed by that
        // adapter.
        values.selectedAssigneeId = values.assigneeAdapter.getItem(position).id;
    }

}
