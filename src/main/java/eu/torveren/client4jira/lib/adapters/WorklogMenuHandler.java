/*
 * Context menu for worklog rows offering edit, send and delete. Send and delete both check network
 * access first: status 0 shows a confirmation dialog whose callback carries on, 1 proceeds at
 * once, and any other value stops there. Both then look up the row's jira_id to choose between a
 * remote task and a local-only action. The row acted on is the selectedId recorded when the menu
 * opened, and the worklogId passed in as extra is handed to the tasks.
 */
package eu.torveren.client4jira.lib.adapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.dialogs.LogWorkDialog;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.WorklogTable;
import eu.torveren.client4jira.task.WorklogDeleteTask;
import eu.torveren.client4jira.task.WorklogSubmitTask;

import java.util.LinkedList;
import java.util.List;

public class WorklogMenuHandler extends ContextMenuHandler {

    public WorklogMenuHandler(Activity activity) {
        super(activity);
    }

    @Override
    protected int getTitleRes() {
        return R.string.worklog;
    }

    @Override
    protected int[] getMenuResIds() {
        return new int[] { R.menu.mc_worklog };
    }

    @Override
    public boolean onMenuItemSelected(Context context, MenuItem menuItem, Long worklogId) {
        JiraLog.debug("ID track in handle menu ", selectedId);
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.mc_worklog_edit:
                final LogWorkDialog dialog = new LogWorkDialog();
                final Bundle args = new Bundle();
                args.putLong("id", selectedId);
                dialog.setArguments(args);
                // The cast requires the context to be a DrawerActivity; the dialog receives the
                // row id under "id".
                dialog.show(((DrawerActivity) context).getSupportFragmentManager(), "WorkLogEdit");
                handled = true;
                break;
            case R.id.mc_worklog_send:
                int accessStatus = AppUtils.checkNetworkAndNotify(context);
                // Status 0 defers sending to a WorklogSendCallback via a dialog, and 1 sends at
                // once. Any other value sends nothing, though the item still counts as handled.
                switch (accessStatus) {
                    case 0:
                        final WorklogSendCallback callback =
                                new WorklogSendCallback(this, context, worklogId);
                        AppUtils.showNetworkAccessDialog(context, callback,
                                new Integer[]{R.string.send_now, android.R.string.cancel});
                        break;
                    case 1:
                        sendWorklog(context, worklogId, selectedId);
                        break;
                }
                handled = true;
                break;
            case R.id.mc_worklog_delete:
                // confirmWithOptions returns true when no dialog is needed. Otherwise the listener
                // continues the delete after the user answers.
                if (AppUtils.confirmWithOptions(
                        context,
                        R.string.pk_confirm_worklog_delete,
                        R.string.ttl_confirm_delete_worklog,
                        null,
                        null,
                        new WorklogDeleteConfirmListener(this, context, worklogId))) {
                    // skip confirmation
                    confirmDeleteWorklog(context, worklogId, selectedId);
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Uses the same network check as send: status 0 defers to a WorklogDeleteCallback holding this
     * row id, 1 deletes immediately, and other values do nothing.
     */
    void confirmDeleteWorklog(Context context, Long worklogId, long worklogRowId) {
        int accessStatus;
        accessStatus = AppUtils.checkNetworkAndNotify(context);
        switch (accessStatus) {
            case 0:
                final WorklogDeleteCallback callback =
                        new WorklogDeleteCallback(this, context, worklogId, worklogRowId);
                AppUtils.showNetworkAccessDialog(context,
                        callback,
                        new Integer[]{R.string.delete_now, android.R.string.cancel});
                break;
            case 1:
                deleteWorklog(context, worklogId, worklogRowId);
                break;
        }
    }

    void deleteWorklog(Context context, Long worklogId, long worklogRowId) {
        // A positive jira_id, the same test sendWorklog treats as already sent, routes the delete
        // through WorklogDeleteTask. A row whose jira_id is 0, or that is not found, is only
        // removed from the local table by _id.
        if (getJiraId(context, worklogRowId) > 0) {
            final WorklogDeleteTask deleteTask = new WorklogDeleteTask(context, worklogRowId);
            deleteTask.execute(worklogId);
        } else {
            context.getContentResolver().delete(WorklogTable.CONTENT_URI,
                    "_id=?",
                    SqlUtils.idArgs(worklogRowId));
        }
    }

    /**
     * Returns the row's jira_id, or 0 when the row is not found. The cursor is closed before
     * returning.
     */
    private long getJiraId(Context context, long rowId) {
        Cursor query = context.getContentResolver().query(
                ContentUris.withAppendedId(WorklogTable.CONTENT_URI, rowId),
                SqlUtils.PROJECTION_JIRA_ID,
                null,
                null,
                null);
        long jiraId = 0;
        if (query.moveToFirst()) {
            jiraId = query.getLong(query.getColumnIndex("jira_id"));
        }
        query.close();
        return jiraId;
    }

    final void sendWorklog(Context context, Long worklogId, long worklogRowId) {
        // Without a worklogId nothing is sent and no message is shown.
        if (worklogId == null) {
            return;
        }
        long jiraId = getJiraId(context, worklogRowId);

        // A row with a positive jira_id counts as already sent, so only a toast appears. Otherwise
        // the single row id goes into the payload list for a WorklogSubmitTask, which is executed
        // with worklogId.
        if (jiraId > 0) {
            AppUtils.showToastOnMain(context, R.string.msg_woklog_already_sent, (String) null);
        } else {
            List<Long> payloads = new LinkedList<>();
            payloads.add(worklogRowId);
            WorklogSubmitTask submitTask = new WorklogSubmitTask(context, false, payloads, 1);
            submitTask.execute(worklogId);
        }
    }
}
