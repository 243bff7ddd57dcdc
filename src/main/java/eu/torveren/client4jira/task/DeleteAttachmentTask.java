/*
 * Deletes one attachment on the server and then its local row, finding the server id and the
 * owning account through the attachment and issue tables. deleteAttachment does the work from
 * doInBackground and returns a status code. The code is 0 when the server answered 204 and the row
 * was removed, and non-zero otherwise.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.AbstractJsonTask;
import eu.torveren.client4jira.lib.JiraApiException;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.provider.AttachmentTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.SqlUtils;

/**
 * Deletes an Attachment
 */
public class DeleteAttachmentTask extends AbstractJsonTask<Long> {

    public DeleteAttachmentTask(Activity ctx) {
        super(ctx, 1);

    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_attachment_delete;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_attachment_delete;
    }

    @Override
    protected Integer doInBackground(Long... params) {
        return deleteAttachment(params);
    }

    protected Integer deleteAttachment(Long... params) {
        // Only the first argument is used: the local attachment row id.
        long attachmentId = params[0];

        Uri attachmentUri = ContentUris.withAppendedId(AttachmentTable.CONTENT_URI, attachmentId);
        Cursor c = contentResolver.query(attachmentUri, new String[]{"jira_id", "issue_id"}, null, null, null);
        long issueId = 0;
        String jiraId = null;
        // A missing attachment row leaves issueId at 0 and jiraId null, which ends in code 2
        // below.
        if (c.moveToFirst()) {
            jiraId = c.getString(0);
            issueId = c.getLong(1);
        }
        c.close();

        // get the account for this issue
        Uri issueUri = ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId);
        c = contentResolver.query(issueUri, new String[]{"account_id"}, null, null, null);
        if (c.moveToFirst()) {
            // The client is chosen from the issue's account, so attachments of any account go
            // through the same task.
            jira = getJiraForAccount(c.getLong(0));
        }
        c.close();
        int result;
        int returnCode = 0;
        JiraLog.debug("JIRA ID: ", jiraId);
        // Nothing is sent without a client and a non-blank server id.
        if (jira != null && jiraId != null && !jiraId.trim().isEmpty()) {
            try {
                result = jira.deleteAttachment(jiraId);
            } catch (JiraApiException jex) {
                // The message built by the exception is kept in errorMessage; a certificate
                // failure stores the offered certificates instead.
                errorMessage = jex.buildErrorMessage();
                result = 0;
                returnCode = 2;
            } catch (UntrustedCertificateException uce) {
                setWrongCerts(uce.getCertificates());
                result = 0;
                returnCode = 3;
            } catch (Exception ex) {
                syncError("Failed to delete attachment", ex);
                result = 0;
                returnCode = 2;
            }
            JiraLog.debug("Result: ", result);
            // Only a 204 reply removes the local row; every other result leaves it in place.
            if (result == 204) {
                contentResolver.delete(AttachmentTable.CONTENT_URI, "_id=?", SqlUtils.idArgs(attachmentId));

            } else {
                returnCode = 2;
            }
        } else {
            returnCode = 2;
        }


        return returnCode;
    }
}
