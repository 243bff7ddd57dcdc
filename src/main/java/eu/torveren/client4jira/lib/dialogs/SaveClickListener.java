/*
 * Positive-button handler of the watchers dialog; it calls WatchersDialog.save, which starts the
 * watcher update.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.DialogInterface;

class SaveClickListener implements DialogInterface.OnClickListener {
    final WatchersDialog dialog;

    SaveClickListener(WatchersDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialog.save();
    }
}
