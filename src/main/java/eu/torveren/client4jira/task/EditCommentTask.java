/*
 * Uploads the text of one comment and stores the comment the server returns. The local comment row
 * decides the path: with a positive jira id the server comment is updated. Otherwise the text is
 * added as a new server comment, and the local row is deleted in the same batch that inserts the
 * server's copy. In both paths IssueSyncer turns the returned JsonComment into one provider
 * operation. The comment counter is raised only when that operation exists and the batch is
 * applied.
 */
package eu.torveren.client4jira.task;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.JsonComment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.IssueSyncer;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.SqlUtils;

import java.util.ArrayList;

/**
 * Upload a changed comment, or a new one. A comment with a jira-id is edited on the server,
 * otherwise it is added as a new comment and the local queued copy is deleted.
 * The comment jira sends back is stored with the IssueSyncer.
 */
public class EditCommentTask extends WriteTask {

    /**
     * The full new comment text sent to the server.
     */
    private final String comment;

    /**
     * Local comment row id; a value of 0 or less means there is no local row to delete.
     */
    private final long commentId;

    public EditCommentTask(final Context ctx,
                           final String commentText, final long id, int flags) {
        super(ctx, flags);
        comment = commentText;
        commentId = id;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_comment_edit;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_comment_edit;
    }

    @Override
    protected void syncItem(final long issueId)
            throws OperationApplicationException, RemoteException {
        // First try to find out if we have a jira-id
        Uri commentUri = ContentUris.withAppendedId(CommentTable.CONTENT_URI, commentId);
        Cursor c = contentResolver.query(commentUri, SqlUtils.PROJECTION_JIRA_ID, null, null, null);
        long jiraId = 0;
        // A missing row leaves jiraId at 0, so the text is posted as a new comment.
        if (c.moveToFirst()) {
            jiraId = c.getLong(0);
        }
        c.close();
        // Edit the comment with jira-id
        if (jiraId > 0) {
            JsonComment result = jira.updateComment(issueKey, jiraId, comment);
            JiraLog.debug("Result: ", result);
            // A null reply changes nothing locally and does not throw.
            if (result != null) {
                IssueSyncer syncer = new IssueSyncer(getContext(), accountId);
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                ContentProviderOperation op = syncer.buildCommentOperation(issueId, result);
                if (op != null) {
                    operations.add(op);
                    // applyBatch finds the provider by this authority string, so it must match the
                    // provider's registered authority.
                    contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", operations);
                    AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_comments);
                }
            }
        } else {
            // No jira-id, so add it as a new comment
            JsonComment result = jira.addComment(issueKey, comment);
            JiraLog.debug("Result of new comment: ", result);
            if (result != null) {
                IssueSyncer syncer = new IssueSyncer(getContext(), accountId);
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                ContentProviderOperation op = syncer.buildCommentOperation(issueId, result);
                if (op != null) {
                    operations.add(op);
                    // The local copy is deleted only inside the batch that stores the server copy,
                    // so the local row is kept whenever there is no server copy to store.
                    if (commentId > 0) {
                        // delete own copy
                        op = ContentProviderOperation.newDelete(CommentTable.CONTENT_URI)
                                .withSelection("_id=?", SqlUtils.idArgs(commentId)).build();
                        operations.add(op);
                    }
                    contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", operations);
                    AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_comments);
                }
            }
        }

    }
}
