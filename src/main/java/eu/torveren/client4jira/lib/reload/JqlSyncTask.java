/*
 * Syncs the issues linked to one component or version row. It reads the row's Jira id and project,
 * builds a basic JQL query from them and the resolution preference, downloads the matching issues,
 * then deletes local links to issues the query no longer returns. The optional download parts come
 * from preferences read at the start of each run. Like FilterSyncTask, it publishes its thread,
 * reports 0, -1, -2 or -3 through onSyncResult, and clears the thread and the interrupt flag when
 * done.
 */
package eu.torveren.client4jira.lib.reload;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JqlBuilder;
import eu.torveren.client4jira.lib.IssueSyncer;
import eu.torveren.client4jira.lib.ResolutionFilter;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.VersionTable;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Set;

public class JqlSyncTask implements Runnable {

    // 0 = component data, 1 = version data
    private static final UriMatcher URI_MATCHER = new UriMatcher(0);

    static {
        // The two table URIs' paths are registered under the provider authority, so match(dataUri)
        // picks the component or the version clause; any other URI adds no clause to the query.
        URI_MATCHER.addURI("eu.torveren.client4jira.provider.JiraClientProvider",
            ComponentTable.CONTENT_URI.getPath(), 0);
        URI_MATCHER.addURI("eu.torveren.client4jira.provider.JiraClientProvider",
            VersionTable.CONTENT_URI.getPath(), 1);
    }

    final SyncCallback task;

    public JqlSyncTask(SyncCallback task) {
        this.task = task;
    }

    @Override public void run() {
        task.setThread(Thread.currentThread());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        int result = -1;
        String errorMessage = null;
        X509Certificate[] wrongCerts = null;
        try {
            // A cancel whose interrupt is already pending ends the run as -3 before any query.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            SyncRequest request = task.getRequest();
            Uri dataUri = request.dataUri;
            long accountId = request.accountId;
            long dataId = request.dataId;
            Uri issuesUri = request.issuesUri;
            String filterColumn = request.filterColumn;
            Uri refreshUri = request.refreshUri;
            Context context = task.getContext();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            boolean downloadDetails = sp.getBoolean(context.getString(R.string.pk_sync_issue_details), false);
            boolean downloadWatchers = sp.getBoolean(context.getString(R.string.pk_sync_issue_watchers), false);
            boolean downloadChangelog = sp.getBoolean(context.getString(R.string.pk_sync_issue_changelog), false);
            boolean downloadRelated = sp.getBoolean(context.getString(R.string.pk_jira_download_related_issues), false);
            ContentResolver cr = context.getContentResolver();

            try {
                JqlBuilder jql = new JqlBuilder();
                // The row is addressed by appending dataId to the table URI; for example, dataId 5
                // gives the table URI followed by /5.
                Uri itemUri = ContentUris.withAppendedId(dataUri, dataId);
                Cursor cursor = cr.query(itemUri, null, null, null, null);
                String idStr = null;
                Long jiraProjectId = null;
                // If the row is missing, idStr stays null and Long.parseLong below throws
                // NumberFormatException, which is caught below and reported as a failed sync.
                if (cursor.moveToFirst()) {
                    idStr = cursor.getString(cursor.getColumnIndex("jira_id"));
                    jiraProjectId = cursor.getLong(cursor.getColumnIndex("project_id"));
                }
                cursor.close();
                switch (URI_MATCHER.match(dataUri)) {
                    case 0:
                        jql.addComponentId(Long.parseLong(idStr));
                        break;
                    case 1:
                        jql.addFixVersionId(Long.parseLong(idStr));
                }
                jql.setResolutionFilter(ResolutionFilter.valueOf(sp.getString(context.getString(R.string.pk_jira_jql_resolution), "OPEN")));
                String basic = jql.buildBasic();
                AppUtils utils = new AppUtils();
                // When buildBasic gives null or an empty string, the download and the removal are
                // both skipped, but the refresh stamp and the broadcast below still run.
                if (basic != null && !basic.isEmpty()) {
                    // The returned ids are compared against the stored issue_id column below, and
                    // any stored id not in the set has its link deleted.
                    Set<Long> newIssues = utils.queryIssues(context, downloadRelated, downloadDetails, downloadWatchers, downloadChangelog,
                            AppUtils.loadAccount(context, cr, accountId), new IssueSyncer(context, accountId, jiraProjectId), basic);
                    String delWhere = filterColumn + "=? AND issue_id=?";
                    // Reads every issue id currently linked to this row through filterColumn.
                    Cursor idCursor = cr.query(issuesUri, new String[]{"issue_id"}, filterColumn + "=?", SqlUtils.idArgs(dataId), null);
                    ArrayList<ContentProviderOperation> ops = new ArrayList<>();

                    // remove issues that are no longer part of the query result
                    while (idCursor.moveToNext()) {
                        long oldIssue = idCursor.getLong(0);
                        if (!newIssues.contains(oldIssue)) {
                            ops.add(ContentProviderOperation.newDelete(issuesUri).withSelection(delWhere, SqlUtils.twoIdArgs(dataId, oldIssue)).build());
                            // Operations are flushed once the list passes 50; for example, 120
                            // stale issues go out as two batches of 51 during the loop and the
                            // last 18 after it.
                            if (ops.size() > 50) {
                                cr.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", ops);
                                ops.clear();
                            }
                        }
                    }

                    idCursor.close();
                    // Applies the remainder, which may be an empty list.
                    cr.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", ops);
                }
                // refreshUri is optional; when it is given, its last_refresh column is stamped
                // with the current time.
                if (refreshUri != null) {
                    ContentValues cv = new ContentValues();
                    cv.put("last_refresh", System.currentTimeMillis());
                    cr.update(refreshUri, cv, null, null);
                }
                context.sendBroadcast(new Intent("eu.torveren.client4jira.app.widget.DATA_REFRESHED"));
                result = 0;
            } catch (IOException e) {
                result = -1;
                errorMessage = e.getMessage();
            } catch (UntrustedCertificateException e) {
                result = -2;
                errorMessage = context.getString(R.string.dlg_unknown_cert);
                wrongCerts = e.getCertificates();
            } catch (RemoteException | OperationApplicationException | NumberFormatException e) {
                JiraLog.logThrowable(e);
            }
            task.onSyncResult(result, errorMessage, wrongCerts);
        } catch (InterruptedException e) {
            JiraLog.debugTagged(SyncManager.LOG_TAG, "Interrupted");
            task.onSyncResult(-3, null, null);
        } finally {
            task.setThread(null);
            // Clears any pending interrupt before the pool thread takes its next runnable.
            Thread.interrupted();
        }
    }
}
