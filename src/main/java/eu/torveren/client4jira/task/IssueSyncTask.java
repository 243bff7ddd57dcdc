package eu.torveren.client4jira.task;

import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.TasksFinishedListener;
import eu.torveren.client4jira.json.AbstractJsonTask;
import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.json.JsonIssueWatchers;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.IssueSyncer;
import eu.torveren.client4jira.lib.JiraApiException;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.provider.IssueTable;

import java.io.IOException;

/**
 * Base class of the tasks that sync single issues with JIRA.
 */
public abstract class IssueSyncTask extends AbstractJsonTask<Long> {

    /**
     * Column order matters: loadIssueContext reads account, project and key by indexes 1 to 3.
     */
    private static final String[] ISSUE_COLUMNS = new String[] {
            "_id", "account_id", "project_id", "key"
    };
    protected Long[] ids;

    /**
     * Stores the downloaded data of the current issue in the content database.
     */
    protected IssueSyncer syncer;

    /**
     * The unique identifier of the JIRA project.
     */
    protected Long projectId;
    /**
     * The key of the current issue.
     */
    protected String issueKey;

    /**
     * Filter identifier passed to the syncer when set.
     */
    private Long jiraId = null;

    /**
     * Whether FilterChecker must run on the issues after a successful sync (default false).
     */
    protected boolean followUp = false;

    /**
     * Declare the type of the result of executing this JSONTask.
     *
     * @param context used to access to preferences
     */
    protected IssueSyncTask(final Context context) {
        // Uses result type 1 unless a subclass passes its own.
        super(context, 1);
    }

    /**
     * Constructor.
     *
     * @param context used to access to preferences
     * @param resultType the task type code
     */
    protected IssueSyncTask(final Context context, final int resultType) {
        super(context, resultType);
    }

    /**
     * Constructor.
     *
     * @param context used to access to preferences
     * @param resultType the task type code
     * @param followUp if true run FilterChecker on the issues after a successful sync
     */
    protected IssueSyncTask(final Context context, final int resultType, final boolean followUp) {
        this(context, resultType);
        this.followUp = followUp;
    }

    @Override
    protected Integer doInBackground(final Long... parameters) {
        return syncIssues(parameters);
    }

    /**
     * Searches the content database for the issue and creates the related syncer.
     *
     * @param issueId the unique identifier of the issue that will be the context of the syncer
     *
     * @return the JIRA client, or null if the issue was not found
     */
    protected JiraRestClient loadIssueContext(final long issueId) {
        Uri issueUri = ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId);
        Cursor issueCr = contentResolver.query(issueUri, ISSUE_COLUMNS, null, null, null);
        // Only the first row is used. When the issue is missing, the client is cleared so the
        // caller stops with an error.
        if (issueCr.moveToNext()) {
            setAccountId(issueCr.getLong(1));
            projectId = issueCr.getLong(2);
            issueKey = issueCr.getString(3);
            // A new syncer is built per issue because account and project can differ between
            // issues.
            syncer = new IssueSyncer(getContext(), accountId, projectId);
            if (jiraId != null) {
                syncer.setFilterId(jiraId);
            }
        } else {
            jira = null;
        }
        issueCr.close();
        return jira;
    }

    /**
     * Executes the service task in a separate thread and fetches data from a remote server.
     *
     * @param parameters A variable number (can be only one) of elements to fetch information about
     * @return the code of the result
     */
    protected Integer syncIssues(final Long... parameters) {
        // Result codes: 0 success, 2 error, 3 untrusted certificate. API and certificate errors
        // keep processing the remaining issues, but a later issue may overwrite the code; storage,
        // I/O and other errors stop the loop.
        int resultCode = 0;
        // Kept so onPostExecute can hand the same IDs to FilterChecker.
        ids = parameters;
        for (Long issueId : parameters) {
            jira = loadIssueContext(issueId);
            if (jira != null) {
                try {
                    syncItem(issueId);
                } catch (JiraApiException ex) {
                    errorMessage = ex.buildErrorMessage();
                    resultCode = 2;
                } catch (UntrustedCertificateException wcex) {
                    resultCode = 3;
                    setWrongCerts(wcex.getCertificates());
                } catch (OperationApplicationException ex) {
                    syncError(ex);
                    resultCode = 2;
                    break;
                } catch (RemoteException rex) {
                    syncError(rex);
                    resultCode = 2;
                    break;
                } catch (IOException ioex) {
                    syncError(ioex);
                    resultCode = 2;
                    break;
                } catch (Exception ex) {
                    syncError(ex);
                    resultCode = 2;
                    break;
                }

            } else {
                resultCode = 2;
                break;
            }
        }
        return resultCode;
    }

    @Override
    protected abstract int getErrorMessageId();

    /**
     * Descendant-specific code to execute the synchronization with JIRA. Common services
     * provided: setting the JIRA client is done by {@link #loadIssueContext(long)} (the found
     * issue's ID is the argument of that call) so the implementation may only operate with the
     * syncer.
     *
     * @param issueId the issue to sync
     *
     * @throws OperationApplicationException error in content database communication
     * @throws RemoteException error on content database communication
     * @throws IOException error in HTTP communication
     */
    protected abstract void syncItem(long issueId)
            throws OperationApplicationException, RemoteException, JiraApiException, IOException, UntrustedCertificateException;

    /**
     * Starts FilterChecker on success if requested and notifies the context about the end of
     * the tasks.
     *
     * @param result the code of the sync operation
     */
    @Override
    protected void onPostExecute(final Integer result) {
        // The filter check runs only when every issue succeeded and the follow-up was requested.
        if (result == 0 && followUp) {
            new FilterChecker(getContext()).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, ids);
        }
        if (getContext() instanceof TasksFinishedListener) {
            ((TasksFinishedListener) getContext()).onTasksFinished();
        }
        super.onPostExecute(result);
    }

    // -----------------------------------------------------------------------------------------
    // Shortcut methods to make common services quickly available in descendant classes.
    // -----------------------------------------------------------------------------------------

    /**
     * Writes the downloaded issue into the local database.
     *
     * @param jsonIssue the JSON structure downloaded as an issue
     *
     * @throws OperationApplicationException error in content database communication
     * @throws RemoteException error on content database communication
     */
    protected void storeIssue(final JsonIssue jsonIssue)
            throws OperationApplicationException, RemoteException {
        syncer.saveIssue(jsonIssue);
    }

    /**
     * Downloads and saves watchers if the related settings are turned on.
     *
     * @throws RemoteException error on content database communication
     * @throws OperationApplicationException error in content database communication
     */
    protected void syncWatchers(final JsonIssue jsonIssue)
            throws OperationApplicationException, RemoteException, IOException, UntrustedCertificateException {
        // Watchers are fetched separately only when enabled and the issue reports watchers but its
        // JSON did not include the list.
        if (AppUtils.getBooleanPreference(getContext(), R.string.pk_sync_issue_watchers, false)
                && jsonIssue.fields.watches.watchCount > 0
                && jsonIssue.fields.watches.watchers == null) {
            JsonIssueWatchers watchers = jira.getWatchers(jsonIssue.key);
            syncer.saveWatchers(watchers);
        }
    }

    protected void syncWorklog(final JsonIssue jsonIssue)
            throws OperationApplicationException, RemoteException {
        // Worklogs are saved only when the issue JSON carries a worklog section.
        if (jsonIssue.fields.worklog != null) {
            syncer.saveWorklogs(jira, jsonIssue);
        }
    }

}
