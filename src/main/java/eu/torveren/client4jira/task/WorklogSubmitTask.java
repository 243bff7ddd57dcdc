/*
 * Posts locally stored worklogs for an issue to the server, either one by one or merged into a
 * single entry, and deletes each local row once it has been sent. In combined mode the comments of
 * all rows are joined with "; " and their time-spent values are summed into one duration.
 * Otherwise each row becomes its own request. Every posting goes through postWorklog, which only
 * accepts HTTP 201 and counts each success in a preference counter.
 */
package eu.torveren.client4jira.task;

import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.JsonWriter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.CommentJoiner;
import eu.torveren.client4jira.lib.DateFormats;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.WorklogTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;

public class WorklogSubmitTask extends WriteTask {

    private final boolean combine;
    /**
     * Filled from the constructor argument, so later changes to the caller's collection do not
     * affect the task.
     */
    private final ArrayList<Long> worklogIds = new ArrayList<Long>();

    public WorklogSubmitTask(Context context, boolean combine, Collection<Long> worklogIds, int resource) {
        super(context, resource);

        this.combine = combine;
        this.worklogIds.addAll(worklogIds);
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_worklog_create;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_failed_to_log_work;
    }

    @Override
    protected void syncItem(long id) throws OperationApplicationException {
        try {
            if (combine) {
                long totalWork = 0;
                CommentJoiner joiner = new CommentJoiner("; ");

                for (long worklogId : worklogIds) {
                    Cursor cursor = contentResolver.query(ContentUris.withAppendedId(WorklogTable.CONTENT_URI, worklogId),
                            null, null, null, null);

                    // A missing row adds neither a comment nor time, but it is still deleted after
                    // the post.
                    if (cursor.moveToFirst()) {
                        joiner.add(cursor.getString(cursor.getColumnIndex("comment")));
                        totalWork += AppUtils.parseDurationMillis(cursor.getString(cursor.getColumnIndex("time_spent")));
                    }

                    cursor.close();
                }

                // The merged entry carries no start time, unlike single entries.
                postWorklog(buildCombinedJson(joiner.toString(), AppUtils.formatWorkDuration(totalWork)));

                // Local rows are removed only after the combined post returned 201. If that post
                // fails, all rows stay.
                for (long worklogId : worklogIds) {
                    contentResolver.delete(WorklogTable.CONTENT_URI, "_id=?",
                            SqlUtils.idArgs(worklogId));
                }
            } else {
                // Each row is deleted right after its own post, so when a later post fails, the
                // earlier rows are already gone and the rest remain.
                for (long worklogId : worklogIds) {
                    postWorklog(buildWorklogJson(worklogId));
                    contentResolver.delete(WorklogTable.CONTENT_URI, "_id=?",
                            SqlUtils.idArgs(worklogId));
                }
            }
        } catch (Exception e) {
            // Any failure, including a rejected post or a query error, is logged and replaced by a
            // bare OperationApplicationException.
            JiraLog.errorWithThrowable("Failed to build track time JSON", e);
            throw new OperationApplicationException();
        }
    }

    /**
     * Writes an object holding only the non-empty fields. With both fields empty, it is an object
     * with no fields.
     */
    private String buildCombinedJson(String comment, String timeSpent) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JsonWriter json = new JsonWriter(new OutputStreamWriter(bos, "UTF-8"));

        json.setIndent("  ");
        json.beginObject();

        if (!TextUtils.isEmpty(comment)) {
            json.name("comment").value(comment);
        }

        if (!TextUtils.isEmpty(timeSpent)) {
            json.name("timeSpent").value(timeSpent);
        }

        json.endObject();
        json.flush();
        json.close();

        return bos.toString("UTF-8");
    }

    /**
     * Reads the comment, time spent and start time from the row. If the row is missing, all three
     * stay unset and the resulting object has no fields. The start time is sent only when
     * positive, formatted with the ISO date format.
     */
    private String buildWorklogJson(long worklogId) throws IOException {
        String comment = null;
        String timeSpent = null;
        long started = 0;
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(WorklogTable.CONTENT_URI, worklogId),
                null, null, null, null);

        if (cursor.moveToFirst()) {
            comment = cursor.getString(cursor.getColumnIndex("comment"));
            timeSpent = cursor.getString(cursor.getColumnIndex("time_spent"));
            started = cursor.getLong(cursor.getColumnIndex("started"));
        }

        cursor.close();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        JsonWriter json = new JsonWriter(new OutputStreamWriter(bos, "UTF-8"));

        json.setIndent("  ");
        json.beginObject();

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

        return bos.toString("UTF-8");
    }

    /**
     * A null body and any status other than 201 both throw.
     */
    private void postWorklog(String json) throws OperationApplicationException {
        if (json != null) {
            int result = jira.addWorklog(issueKey, json);

            if (result == 201) {
                AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_worklog);
            } else {
                throw new OperationApplicationException();
            }
        } else {
            throw new OperationApplicationException();
        }
    }

}
