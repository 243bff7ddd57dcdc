/*
 * Handler for the "always" choice of the removal prompt. It turns off the confirm-removal
 * preference, so later taps in WatchersDialog remove a watcher without asking, then removes this
 * watcher.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.view.IssueSuggestion;

class RemoveWatcherNeverAskListener implements DialogInterface.OnClickListener {
    final WatchersDialog dialog;
    final IssueSuggestion user;

    RemoveWatcherNeverAskListener(WatchersDialog dialog, IssueSuggestion user) {
        this.dialog = dialog;
        this.user = user;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // apply() writes the preference asynchronously; the removal below does not wait for it.
        PreferenceManager.getDefaultSharedPreferences(dialog.getActivity()).edit().putBoolean(dialog.getActivity().getString(R.string.pk_confirm_watcher_remove), false).apply();
        dialog.watcherAdapter.remove(user);
    }
}
