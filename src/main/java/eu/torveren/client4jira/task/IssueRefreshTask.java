package eu.torveren.client4jira.task;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;

/**
 * Downloads issues and their related data from JIRA.
 */
public class IssueRefreshTask extends IssueSyncTask {

    /**
     * Declare the type of the result of executing this JSONTask.
     *
     * @param context used to access to preferences
     */
    public IssueRefreshTask(final Context context) {
        super(context);
        // Only this constructor sets issueRefresh; the followUp one uses result type 0 and leaves
        // it unchanged.
        issueRefresh = true;
    }

    /**
     * Constructor, launches issue downloader.
     *
     * @param context used to access to preferences
     * @param followUp if true run FilterChecker on the issues after a successful sync
     */
    public IssueRefreshTask(final Context context, final boolean followUp) {
        super(context, 0, followUp);
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_issue_info;
    }

    /**
     * Fetches the issue from JIRA and saves it with its related data.
     *
     * @param issueId the unique identifier of the issue to be synced
     *
     */
    @Override
    protected void syncItem(final long issueId)
            throws OperationApplicationException, RemoteException, IOException, UntrustedCertificateException {
        // Despite the name, this flag is the changelog preference and is passed as the second
        // argument of getIssue, as FetchIssuesTask does.
        boolean downloadTransitions = AppUtils.getBooleanPreference(getContext(),
                R.string.pk_sync_issue_changelog, false);
        JsonIssue jsonIssue = jira.getIssue(issueKey, downloadTransitions);
        // Issue is stored before watchers and worklogs so those attach to a saved record.
        storeIssue(jsonIssue);
        syncWatchers(jsonIssue);
        syncWorklog(jsonIssue);
        if (AppUtils.getBooleanPreference(getContext(), R.string.pk_jira_download_related_issues,
                false)) {
            syncer.syncRelatedIssues(getContext(), jira);
        }
    }

}
