/*
 * Handles a dialog click by starting a WatcherRemoveTask and executing it with the stored
 * worklogId. The task is built with the owner's selectedId, read at click time rather than when
 * the listener was created. Which button was pressed is not checked.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.content.DialogInterface;

import eu.torveren.client4jira.task.WatcherRemoveTask;

class SendConfirmListener implements DialogInterface.OnClickListener {
    final WatcherMenuHandler owner;
    final Context context;
    final Long worklogId;
    SendConfirmListener(WatcherMenuHandler owner_,
                        Context context_,
                        Long worklogId_) {
        owner = owner_;
        context = context_;
        worklogId = worklogId_;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WatcherRemoveTask rmTask = new WatcherRemoveTask(context, owner.selectedId);
        rmTask.execute(worklogId);
    }
}
