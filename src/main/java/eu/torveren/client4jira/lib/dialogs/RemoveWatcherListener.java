/*
 * Confirm-button handler that removes one watcher from the dialog's list adapter. The change
 * reaches the server only when the watchers dialog is saved.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.DialogInterface;

import eu.torveren.client4jira.lib.view.IssueSuggestion;

class RemoveWatcherListener implements DialogInterface.OnClickListener {
    final WatchersDialog dialog;
    final IssueSuggestion user;

    RemoveWatcherListener(WatchersDialog dialog, IssueSuggestion user) {
        this.dialog = dialog;
        this.user = user;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.watcherAdapter.remove(user);
    }
}
