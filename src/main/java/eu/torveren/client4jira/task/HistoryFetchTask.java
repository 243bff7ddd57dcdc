package eu.torveren.client4jira.task;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.JsonIssue;

/**
 * Downloads the history of an issue on demand and saves it to the content database.
 */
public class HistoryFetchTask extends IssueSyncTask {

    /**
     * Constructor.
     *
     * @param context used to access to preferences
     */
    public HistoryFetchTask(final Context context) {
        super(context);
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_fetching_history;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_issue_info;
    }

    /**
     * Fetches the issue history from JIRA and saves it.
     *
     * @param issueId the unique identifier of the issue to be synced
     *
     */
    @Override
    protected void syncItem(final long issueId)
            throws OperationApplicationException, RemoteException {
        // Uses the key loaded by loadIssueContext; the issueId only links the changelog rows
        // locally.
        JsonIssue jsonIssue = jira.getIssueHistory(issueKey);
        syncer.saveChangelog(jsonIssue, issueId);
    }

}
