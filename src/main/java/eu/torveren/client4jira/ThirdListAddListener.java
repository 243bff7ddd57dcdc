package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

/**
 * Adds the clicked fix version item to the selected fix versions.
 */
class ThirdListAddListener implements AdapterView.OnItemClickListener {

    /**
     * Screen that holds the list of chosen fix versions.
     */
    final SetValues values;

    /**
     * @param setValues 
     */
    ThirdListAddListener(SetValues setValues) {
        super();
        values = setValues;
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Duplicates are not checked here; whether a repeated click adds the item twice depends on
        // the collection behind fixVersionOptions.
        values.fixVersionOptions.add(values.fixVersionAdapter.getItem(position));
    }

}
