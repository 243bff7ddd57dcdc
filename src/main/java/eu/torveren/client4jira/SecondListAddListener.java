package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

/**
 * Adds the clicked component item to the selected components.
 */
class SecondListAddListener implements AdapterView.OnItemClickListener {

    /**
     * Screen that holds the list of chosen components.
     */
    final SetValues values;

    /**
     * @param setValues 
     */
    SecondListAddListener(SetValues setValues) {
        super();
        values = setValues;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Duplicates are not checked here; whether a repeated click adds the item twice depends on
        // the collection behind componentOptions.
        values.componentOptions.add(values.componentsAdapter.getItem(position));
    }

}
