/*
 * Editor action listener that runs the JQL search when the keyboard's search action fires and
 * reports the event as handled. Other actions return false and get default handling.
 */
package eu.torveren.client4jira;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SearchEditorActionListener implements TextView.OnEditorActionListener {

    final JqlSearch search;

    SearchEditorActionListener(JqlSearch search) {
        this.search = search;
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            search.runSearch();
            handled = true;
        }
        return handled;
    }
    
}
