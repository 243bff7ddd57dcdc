/*
 * Callback given to the network access dialog for sending a worklog. When loading starts it calls
 * sendWorklog with the handler's selectedId as read at that moment; finish and failure do nothing.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;

import eu.torveren.client4jira.lib.LoadListener;

class WorklogSendCallback implements LoadListener {
    final WorklogMenuHandler menu;
    final Context context;
    final Long worklogId;

    WorklogSendCallback(WorklogMenuHandler menu_, Context context_, Long worklogId_) {
        menu = menu_;
        context = context_;
        worklogId = worklogId_;
    }

    @Override
    public void onLoadStarted() {
        menu.sendWorklog(context, worklogId, menu.selectedId);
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
