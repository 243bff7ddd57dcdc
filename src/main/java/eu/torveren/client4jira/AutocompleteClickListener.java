package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

/**
 * On click in the auto complete view, the filter is forced for the token at the cursor.
 */
class AutocompleteClickListener implements AdapterView.OnItemClickListener {

    /**
     * Search activity whose query input is forced to re-filter.
     */
    final JqlSearch search;

    /**
     * @param search
     */
    AutocompleteClickListener(JqlSearch search) {
        this.search = search;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's items must be strings, or this cast fails.
        String clickedItem = (String) parent.getItemAtPosition(position);
        
        // runs after the click has been handled
        search.queryInput.post(new AutocompleteApplyTask(this, clickedItem));
    }
    
}
