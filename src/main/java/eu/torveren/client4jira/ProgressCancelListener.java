/*
 * Cancel listener that calls progressCancelled on its ProgressTask when the dialog it is attached
 * to is cancelled.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;

class ProgressCancelListener implements DialogInterface.OnCancelListener {

    final ProgressTask task;
    final JqlFilterFormEdit edit;

    ProgressCancelListener(ProgressTask task, JqlFilterFormEdit edit) {
        this.task = task;
        this.edit = edit;
    }

    /* (non-Javadoc)
     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The JqlFilterFormEdit held by this listener is not read here.
        task.progressCancelled();
    }

}
