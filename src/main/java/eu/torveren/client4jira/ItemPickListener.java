/*
 * Click listener that keeps the IssueSuggestion last clicked in its list in picked. It stays null
 * until the first click, and each click replaces the one before.
 */
package eu.torveren.client4jira;

import android.view.View;
import android.widget.AdapterView;

import eu.torveren.client4jira.lib.view.IssueSuggestion;

class ItemPickListener implements AdapterView.OnItemClickListener {
    
    final JqlFilterFormEdit form;
    IssueSuggestion picked;
    
    /**
     * @param edit 
     */
    ItemPickListener(JqlFilterFormEdit edit) {
        this.form = edit;
        picked = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View featuredView, int itemPosition, long id) {
        // The cast requires the adapter's items to be IssueSuggestion.
        picked = (IssueSuggestion) parent.getItemAtPosition(itemPosition);
    }
    
}
