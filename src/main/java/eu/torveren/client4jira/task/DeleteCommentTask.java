package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.SqlUtils;

/**
 * Task to delete a comment from the server.
 * If the comment was already sent to the server and the response received, we have a jira-id,
 * otherwise it's not deleted on the server.
 */
public class DeleteCommentTask extends IssueSyncTask {

    private final long commentId;

    public DeleteCommentTask(final Activity ctx, final long id) {
        super(ctx);
        commentId = id;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_comment_delete;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_comment_delete;
    }

    /**
     * Like the other branches, a 204 miss here throws, so a failed server delete is reported
     * and the row stays.
     */
    @Override
    protected void syncItem(final long issueId) throws OperationApplicationException {

        Uri commentUri = ContentUris.withAppendedId(CommentTable.CONTENT_URI, commentId);
        Cursor c = contentResolver.query(commentUri, new String[]{"jira_id", "queued"}, null, null, null);
        long jiraId = 0;
        boolean queued = false;
        if (c.moveToFirst()) {
            jiraId = c.getLong(0);
            // The queued column is treated as a flag: only 1 counts, any other value is false.
            queued = c.getLong(1) == 1 ? true : false;
        }
        c.close();
        JiraLog.debug("JIRA ID: ", jiraId);
        // A jira id of 0 or a missing row means the comment never reached the server.
        if (jiraId > 0) {
            // go on, there is a jira comment we need to delete
            int result = jira.deleteComment(issueKey, jiraId);
            JiraLog.debug("Result: ", result);
            if (result == 204) {
                contentResolver.delete(CommentTable.CONTENT_URI, "_id=?", SqlUtils.idArgs(commentId));
                AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_comments);
            } else {
                throw new OperationApplicationException();
            }
        } else {
            if (queued) {
                // Only a queued local comment, nothing to delete on the server
                contentResolver.delete(CommentTable.CONTENT_URI, "_id=?", SqlUtils.idArgs(commentId));
            } else {
                // Neither on the server nor queued
                throw new OperationApplicationException();
            }
        }
    }
}
