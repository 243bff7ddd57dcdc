/*
 * Adds the user picked in the watcher autocomplete to the watchers list. It then clears the
 * suggestion adapter and the input, ready for the next search.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.view.View;
import android.widget.AdapterView;

import eu.torveren.client4jira.lib.view.IssueSuggestion;

class WatcherSelectListener implements android.widget.AdapterView.OnItemClickListener {
    final WatchersDialog dialog;

    WatcherSelectListener(WatchersDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes the suggestion adapter that fed the dropdown.
        IssueSuggestion user = dialog.userAdapter.getItem(i);
        // the watcher list and SetWatchersTask know a user by "username"; a suggestion has "name"
        user.getJson().addProperty("username", user.getValue());
        dialog.watcherAdapter.add(user);
        // Clearing the suggestions and the text leaves an empty input for the next search.
        dialog.userAdapter.clear();
        dialog.watcherInput.clearComposingText();
        dialog.watcherInput.setText(null);
    }
}
