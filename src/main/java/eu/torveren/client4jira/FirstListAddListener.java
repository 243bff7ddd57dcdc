package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

/**
 * Adds the clicked affects version item to the selected affects versions.
 */
class FirstListAddListener implements AdapterView.OnItemClickListener {

    /**
     * Screen that holds the list of chosen affects versions.
     */
    final SetValues values;

    /**
     * @param setValues 
     */
    FirstListAddListener(SetValues setValues) {
        super();
        values = setValues;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Duplicates are not checked here; whether a repeated click adds the item twice depends on
        // the collection behind affectsVersionOptions.
        values.affectsVersionOptions.add(values.affectsVersionAdapter.getItem(position));
    }

}
