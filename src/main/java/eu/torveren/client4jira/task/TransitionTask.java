package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.OperationApplicationException;

import eu.torveren.client4jira.IssueEdit;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;

/**
 * Executes an issue transition on JIRA.
 */
public class TransitionTask extends WriteTask {

    private final String transitionId;

    /**
     * Status of the last transition call, kept for inspection after the run.
     */
    int transitionResult;
    /**
     * Constructor, manages an issue transition operation in a background thread.
     *
     * @param activity the parent activity that displays this task (for progress display)
     * @param transitionId JIRA numeric transition identifier
     */
    public TransitionTask(final Activity activity, final String transitionId) {
        super(activity);
        this.transitionId = transitionId;
        refreshOnSuccess = true;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_issue_edit;
    }

    /**
     * Executes the issue transition operation in a separate thread and sends HTTP call to JIRA.
     *
     * @param issueId the identifier of the issue that is the target of the operation
     *
     * @throws OperationApplicationException thrown when transition isn't accepted by server (http 204 expected)
     */
    @Override
    protected void syncItem(final long issueId) throws OperationApplicationException {
        transitionResult = jira.transitionIssue(issueKey, transitionId);
        JiraLog.debug("Result of transition: ", transitionResult);
        // Only HTTP 204 counts as success; any other status becomes an exception, so the sync
        // reports result code 2.
        if (transitionResult != 204) {
            throw new OperationApplicationException();
        }
    }

    /**
     * Updates the UI according to the result of HTTP call.
     *
     * @param resultCode 0 if the JIRA transaction was successful
     */
    @Override
    protected void onPostExecute(final Integer resultCode) {
        // The counter grows only on success, but the edit screen is notified with every result.
        if (resultCode == 0) {
            AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_issue_transition);
        }
        if (getContext() instanceof IssueEdit) {
            ((IssueEdit) getContext()).onIssueUpdated(resultCode);
        }
        super.onPostExecute(resultCode);
    }

}
