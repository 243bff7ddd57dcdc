/*
 * Deletes a worklog on the server and then, once the task reports a result of 0, removes its local
 * row.
 */
package eu.torveren.client4jira.task;

import android.content.Context;
import android.database.Cursor;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.WorklogTable;

public class WorklogDeleteTask extends WriteTask {

    private final long worklogId;

    public WorklogDeleteTask(Context context, long worklogId) {
        super(context);

        this.worklogId = worklogId;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_worklog_delete;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_worklog_delete;
    }

    @Override
    protected void syncItem(long id) {
        Long jiraId = null;
        Cursor cursor = contentResolver.query(WorklogTable.CONTENT_URI, null, "_id=?",
                SqlUtils.idArgs(worklogId), null);

        if (cursor.moveToFirst()) {
            jiraId = cursor.getLong(cursor.getColumnIndex("jira_id"));
        }

        cursor.close();

        // A row without a server id (missing, or stored as 0) sends no request and throws nothing.
        if (jiraId != null && jiraId > 0) {
            jira.deleteWorklog(issueKey, jiraId);
        }
    }

    @Override
    protected void onPostExecute(Integer aVoid) {
        // Only a result of 0 removes the local row, so a failed server delete keeps the worklog.
        // This runs before the inherited handling that starts the issue refresh.
        if (aVoid == 0) {
            contentResolver.delete(WorklogTable.CONTENT_URI,
                    "_id=?", SqlUtils.idArgs(worklogId));
        }

        super.onPostExecute(aVoid);
    }

}
