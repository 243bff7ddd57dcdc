package eu.torveren.client4jira.task;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.provider.LinkedIssuesTable;

/**
 * Deletes an issue link on JIRA.
 */
public class DeleteLinkTask extends WriteTask {

    private final long linkId;

    /**
     * Constructor.
     *
     * @param context used to access to preferences
     * @param linkId the local identifier of the link to delete
     */
    public DeleteLinkTask(final Context context, final long linkId) {
        super(context);
        this.linkId = linkId;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_link_delete;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_link_delete;
    }

    /**
     * Execute the operation.
     *
     * @param issueId the unique identifier of the issue to be synced
     */
    @Override
    protected void syncItem(final long issueId) {
        // The link is looked up locally to get its server ID; when the row is missing, nothing is
        // sent and the task still succeeds.
        Uri linkUri = ContentUris.withAppendedId(LinkedIssuesTable.CONTENT_URI, linkId);
        Cursor cursor = contentResolver.query(linkUri, null, null, null, null);
        Long jiraId = null;
        if (cursor.moveToFirst()) {
            jiraId = cursor.getLong(cursor.getColumnIndex("jira_id"));
        }
        cursor.close();

        if (jiraId != null) {
            jira.deleteIssueLink(jiraId);
        }
    }

}
