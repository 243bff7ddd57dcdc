/*
 * Sends the edited values of one local worklog to the server. If the server does not confirm, it
 * writes the values passed to the constructor back into the local row. The request body is built
 * from the row as currently stored, so the constructor fields only serve as the values to restore.
 * Only HTTP 200 counts as success and increments the worklog counter.
 */
package eu.torveren.client4jira.task;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.JsonWriter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.DateFormats;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.WorklogTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class WorklogUpdateTask extends WriteTask {

    private final long worklogId;
    private final String comment;
    private final String timeSpent;
    private final long started;

    public WorklogUpdateTask(Context context, long worklogId, long started, String comment, String timeSpent) {
        super(context);

        this.worklogId = worklogId;
        this.timeSpent = timeSpent;
        this.comment = comment;
        this.started = started;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_worklog_update;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_worklog_update;
    }

    @Override
    protected void syncItem(long id) throws OperationApplicationException, IOException {
        // These locals shadow the fields of the same names. Everything from here to the request
        // uses the stored row, not the constructor values.
        Long jiraId = null;
        String comment = null;
        String timeSpent = null;
        long started = 0;
        Cursor cursor = contentResolver.query(WorklogTable.CONTENT_URI, null, "_id=?",
                SqlUtils.idArgs(worklogId), null);

        if (cursor.moveToFirst()) {
            jiraId = cursor.getLong(cursor.getColumnIndex("jira_id"));
            comment = cursor.getString(cursor.getColumnIndex("comment"));
            timeSpent = cursor.getString(cursor.getColumnIndex("time_spent"));
            started = cursor.getLong(cursor.getColumnIndex("started"));
        }

        cursor.close();

        // A row with no server id, or no row at all, sends nothing and ends without error.
        if (jiraId != null && jiraId > 0) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            JsonWriter json = new JsonWriter(new OutputStreamWriter(bos, "UTF-8"));

            json.setIndent("  ");
            json.beginObject();

            // An empty comment or time spent is left out of the body, and the start time is
            // included only when positive.
            if (!TextUtils.isEmpty(comment)) {
                json.name("comment").value(comment);
            }

            if (!TextUtils.isEmpty(timeSpent)) {
                json.name("timeSpent").value(timeSpent);
            }

            if (started > 0) {
                json.name("started").value(DateFormats.ISO_DATE_FORMAT.format(started));
            }

            json.endObject();
            json.flush();
            json.close();

            String json2 = bos.toString("UTF-8");

            if (json2 == null) {
                restoreWorklogLocally();
                throw new OperationApplicationException();
            }

            // Any status other than 200 restores the row before throwing, so the local copy goes
            // back to the constructor values.
            int result = jira.updateWorklog(issueKey, jiraId, json2);

            if (result == 200) {
                AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_worklog);
            } else {
                restoreWorklogLocally();
                throw new OperationApplicationException();
            }
        }
    }

    /**
     * Writes the constructor values back to the local row; a set start time is written as the
     * given value.
     */
    private void restoreWorklogLocally() {
        ContentValues values = new ContentValues();
        if (started > 0) {
            values.put("started", started);
        }

        if (!TextUtils.isEmpty(timeSpent)) {
            values.put("time_spent", timeSpent);
        }

        // Unlike the start time and time spent, the comment is always written, so a null
        // constructor comment clears the stored one.
        values.put("comment", comment);

        contentResolver.update(ContentUris.withAppendedId(WorklogTable.CONTENT_URI, worklogId),
                values, null, null);
    }

}
