package eu.torveren.client4jira.task;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.IssueTable;

/**
 * Toggles the JIRA watching flag of issues.
 */
public class SetWatcherTask extends WriteTask {

    private static final String[] WATCHING_COLUMNS = new String[] { "watching" };

    /**
     * Constructor.
     *
     * @param context used to access to preferences
     */
    public SetWatcherTask(final Context context) {
        super(context);
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_set_watcher;
    }

    /**
     * Sends the watcher change of the issue to JIRA.
     *
     * @param issueId the identifier of the issue that is the target of the operation
     */
    @Override
    protected void syncItem(final long issueId) {
        Uri issueUri = ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId);
        Cursor cursor = contentResolver.query(issueUri, WATCHING_COLUMNS, null, null, null);
        // Stays -1 when the issue row is missing, and that value is still sent to modifyWatcher.
        short oldWatching = -1;
        if (cursor.moveToFirst()) {
            oldWatching = cursor.getShort(0);
        }
        cursor.close();
        JiraLog.debug("Currently watching: ", oldWatching);
        int resultCode = jira.modifyWatcher(issueKey, oldWatching);
        JiraLog.debug("Result of watchers: ", resultCode);
        // Only a 204 reply bumps the usage counter; other statuses raise no error, so the task
        // still reports success.
        if (resultCode == 204) {
           AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_watchers);
        }
    }

}
