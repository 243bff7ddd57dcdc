/*
 * Callback given to the network access dialog for a worklog delete. When loading starts it asks
 * the menu handler to delete the worklog; finish and failure are ignored.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;

import eu.torveren.client4jira.lib.LoadListener;

class WorklogDeleteCallback implements LoadListener {
    final WorklogMenuHandler menu;
    final Context context;
    final Long worklogId;
    /**
     * The row id is fixed when the callback is built, so a later context menu that changes
     * selectedId does not redirect the delete.
     */
    final long worklogRowId;

    WorklogDeleteCallback(WorklogMenuHandler menu_, Context context_,
                          Long worklogId_, long worklogRowId_) {
        menu = menu_;
        context = context_;
        worklogId = worklogId_;
        worklogRowId = worklogRowId_;
    }

    @Override
    public void onLoadStarted() {
        menu.deleteWorklog(context, worklogId, worklogRowId);
    }

    @Override
    public void onLoadFinished() {
        // nop
    }

    @Override
    public void onLoadFailed() {
        // nop
    }
}
