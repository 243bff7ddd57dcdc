/*
 * Runs the app's background synchronisation when Android invokes the sync adapter. onPerformSync
 * first decides whether to sync, using the manual flag, the sync-enabled preference, a per-weekday
 * opt-out set, AppUtils.isSyncAllowed and the quiet-period end. A full run then queues filter
 * syncs, can pull project activity streams, refreshes project metadata at most once a week, and
 * fetches every starred issue again through JiraRestClient and IssueSyncer. It ends by notifying
 * widgets and starting attachment downloads. Every run that passes the first check stores the
 * last-sync time and the missed-sync flag in the default preferences.
 */
package eu.torveren.client4jira.provider;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import eu.torveren.client4jira.JiraClientApp;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.IssueSyncer;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.JiraSyncer;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.service.FileDownloadService;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * All reads and writes in onPerformSync go through the context's ContentResolver.
 */
public class JiraSyncAdapter extends AbstractThreadedSyncAdapter {
    private static int syncRunCount = 0;

    final ContentResolver mContentResolver;

    public JiraSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Errors are handled per item: a failing activity stream, account or issue is logged and its
     * loop moves on, so one failure does not stop the rest of the run.
     */
    @Override
    public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        JiraLog.info("Background sync");
        Context context = getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the presence of the key counts, so a manual extra set to false still marks the run
        // as manual.
        boolean isManual = bundle.containsKey(ContentResolver.SYNC_EXTRAS_MANUAL);
        boolean isSync = sp.getBoolean(context.getString(R.string.pk_sync_enabled), false);
        Set<String> dontBother = sp.getStringSet(context.getString(R.string.pk_sync_dont_bother), null);
        boolean deactivate = false;
        // The set holds Calendar.DAY_OF_WEEK numbers as strings, from 1 for Sunday to 7 for
        // Saturday; on a Saturday, a set that contains "7" suppresses automatic runs.
        if (dontBother != null) {
            Calendar cal = Calendar.getInstance();
            deactivate = dontBother.contains(String.valueOf(cal.get(Calendar.DAY_OF_WEEK)));
        }
        boolean syncallowed = AppUtils.isSyncAllowed(context);
        // Manual requests skip both the enabled preference and the weekday opt-out; automatic ones
        // need sync enabled and today not opted out.
        if (isManual || (isSync && !deactivate)) {
            long quietPeriodEnd = AppUtils.getQuietPeriodEnd(context);
            boolean missedLastSync = false;
            // Reads as isManual || (syncallowed && quietPeriodEnd == -1): an automatic run goes
            // ahead only with a quiet-period end of -1, and manual runs ignore both checks.
            if (isManual || syncallowed && quietPeriodEnd == -1) {
                // Analytics is tracked only when the application object is a JiraClientApp.
                if (getContext().getApplicationContext() instanceof JiraClientApp) {
                    // start analytics tracking
                    AppUtils.getAnalyticsTracker().trackEvent(getContext().getApplicationContext(), "Task", "background_sync", null);
                }
                ContentResolver cr = context.getContentResolver();
                String where = null;
                String[] args = null;
                // Defaults to true, so without the preference only starred filters and projects
                // are synced.
                boolean starredOnly = sp.getBoolean(context.getString(R.string.pk_sync_starred_only), true);
                JiraLog.debug("Sync starred only: ", starredOnly);
                if (starredOnly) {
                    where = "star=?";
                    args = new String[]{"1"};
                }
                // Each matching filter is queued with SyncManager rather than synced here; the
                // flag is true for automatic runs and false for manual ones.
                Cursor cursor = cr.query(FilterTable.CONTENT_URI, SqlUtils.PROJECTION_ID_NAME,where, args,null);
                while(cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    SyncManager.enqueueFilterSync(context, id, !isManual);
                }
                cursor.close();

                // One JiraSyncer serves both the activity-stream step and the project-refresh
                // step.
                JiraSyncer syncer = new JiraSyncer();

                boolean syncActivityStreams = sp.getBoolean(context.getString(R.string.pk_sync_activity_streams), false);
                if (syncActivityStreams) {
                    // args is reset so that a run without the starred-only setting queries all
                    // projects; where is already null in that case.
                    args = null;
                    if (starredOnly) {
                        where = "star=?";
                        args = new String[]{"1"};
                    }
                    Cursor projectCursor = cr.query(ProjectTable.CONTENT_URI, new String[] {"_id", "account_id"},where, args,null);
                    while(projectCursor.moveToNext()) {
                        try {
                            // Column 1 is account_id and column 0 is the project _id; a failure is
                            // logged and the next project is tried.
                            syncer.syncActivityStream(context, projectCursor.getLong(1), projectCursor.getLong(0), null, "");
                        } catch (OperationApplicationException e) {
                            JiraLog.errorWithThrowable("Failed to sync activity stream", e);
                        } catch (IOException e) {
                            JiraLog.errorWithThrowable("Failed to sync activity stream", e);
                        } catch (XmlPullParserException e) {
                            JiraLog.errorWithThrowable("Failed to sync activity stream", e);
                        }
                    }
                    projectCursor.close();
                }

                boolean syncProjects = sp.getBoolean(context.getString(R.string.pk_sync_projects), true);
                // The weekly throttle lives in the private "LOCAL" preferences; a missing
                // timestamp reads as 0, so the first run always refreshes projects.
                SharedPreferences lsp = getContext().getSharedPreferences("LOCAL", 0);
                long lastSyncProjects = lsp.getLong("last_sync_projects", 0);
                // Example: after a refresh at time T, the next one happens on the first run later
                // than T plus 604,800,000 ms (one week).
                if (syncProjects && lastSyncProjects < System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS) {
                    Cursor accountCursor = cr.query(AccountTable.CONTENT_URI, SqlUtils.PROJECTION_ID, null, null,null);
                    // refresh the projects of every account
                    while (accountCursor.moveToNext()) {
                        // Declared outside the try so that finally can close each account's
                        // project cursor even after a failure.
                        Cursor result = null;
                        try {
                            long accountId = accountCursor.getLong(0);
                            JiraRestClient client = AppUtils.loadAccount(getContext(), cr, accountId);
                            // Project headers are saved before the project query below, so
                            // projects the server has just reported are included.
                            syncer.syncProjectHeaders(getContext(), cr, client, accountId);

                            result = cr.query(ProjectTable.CONTENT_URI, new String[]{"_id"}, "account_id=?", SqlUtils.idArgs(accountId), null);
                            while (result.moveToNext()) {
                                long projectId = result.getLong(0);
                                // Details, assignable users and statuses are synced in turn; an
                                // exception here skips this account's remaining projects but not
                                // the other accounts.
                                syncer.syncProject(getContext(), cr, client, projectId);
                                syncer.syncAssignableUsers(getContext(), cr, client, projectId);
                                syncer.syncProjectStatuses(getContext(), cr, client, projectId);
                                // update last refresh
                                ContentValues cv = new ContentValues();
                                // Stamps the project row so that last_refresh records when its
                                // details were synced.
                                cv.put("last_refresh", System.currentTimeMillis());
                                cr.update(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), cv, null, null);
                            }
                        } catch (OperationApplicationException e) {
                            JiraLog.errorWithThrowable("Failed to sync projects", e);
                        } catch (IOException e) {
                            JiraLog.errorWithThrowable("Failed to sync projects", e);
                        } catch (RemoteException e) {
                            JiraLog.errorWithThrowable("Failed to sync projects", e);
                        } catch (UntrustedCertificateException e) {
                            JiraLog.errorWithThrowable("Failed to sync projects", e);
                        } finally {
                            if(result!=null)result.close();
                        }
                    }
                    accountCursor.close();
                    // Written even when some accounts failed, so those accounts are retried only
                    // after another week.
                    lsp.edit().putLong("last_sync_projects", System.currentTimeMillis()).apply();
                }


                // The issue refresh always takes only starred issues, whatever
                // pk_sync_starred_only says.
                cursor = cr.query(IssueTable.CONTENT_URI, new String[]{
                        "key", "account_id", "project_id"
                }, "star=?", new String[]{"1"}, null);
                Set<Object> notifyKeys = new HashSet<>(), changeKeys = new HashSet<>();
                boolean syncWatchers = sp.getBoolean(context.getString(R.string.pk_sync_issue_watchers), false);
                boolean syncChangelog = sp.getBoolean(context.getString(R.string.pk_sync_issue_changelog), false);
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    long accountId = cursor.getLong(1), projectId = cursor.getLong(2);
                    // The client is loaded for each issue from its account_id, so issues from
                    // several accounts are handled in one loop.
                    JiraRestClient client = AppUtils.loadAccount(getContext(), cr, accountId);
                    IssueSyncer issueSyncer = new IssueSyncer(getContext(), accountId, projectId);
                    try {
                        // The changelog is requested only when the issue-changelog preference is
                        // on.
                        JsonIssue jiraIssue = client.getIssue(key, syncChangelog);
                        issueSyncer.saveIssue(jiraIssue);

                        if (syncWatchers) {
                            // Watchers are fetched with a separate call only when the issue
                            // reports watchers but the payload carries no list.
                            if (jiraIssue.fields.watches.watchCount > 0 && jiraIssue.fields.watches.watchers == null) {
                                issueSyncer.saveWatchers(client.getWatchers(jiraIssue.key));
                            }
                        }


                        issueSyncer.saveWorklogs(client, jiraIssue);
                        notifyKeys.addAll(issueSyncer.getPendingKeys());
                        changeKeys.addAll(issueSyncer.getProcessedKeys());
                    } catch (HttpResponseException e) {
                        JiraLog.error("Failed to fetch issue info for ", key, e);
                    } catch (ClientProtocolException e) {
                        JiraLog.error("Failed to fetch issue info for ", key, e);
                    } catch (IOException e) {
                        JiraLog.error("Failed to fetch issue info for ", key, e);
                    } catch (RemoteException e) {
                        JiraLog.error("Failed to fetch issue info for ", key, e);
                    } catch (OperationApplicationException e) {
                        JiraLog.error("Failed to fetch issue info for ", key, e);
                    } catch (UntrustedCertificateException e) {
                        JiraLog.error("Failed to fetch issue info for ", key, e);
                    }
                }
                cursor.close();
                // Sent once all starred issues are processed, even if some of them failed.
                context.sendBroadcast(new Intent("eu.torveren.client4jira.app.widget.DATA_REFRESHED"));
                // The stored issues' attachments, as the download settings allow.
                context.startService(new Intent(context, FileDownloadService.class)
                        .setAction("eu.torveren.client4jira.download_all_attachments"));
            } else if (!syncallowed && quietPeriodEnd == -1) missedLastSync = true;
            else if (quietPeriodEnd > 0) {
                // An automatic run inside a quiet period (positive end time) does not sync and
                // broadcasts a schedule request instead; an end of 0 or below -1 leads to neither.
                Intent intent = new Intent("eu.torveren.client4jira.SCHEDULE_SYNC");
                context.sendBroadcast(intent);
            }
            // Stored for every run that passes the first check, including runs that were skipped;
            // missed_last_sync is true only when sync was not allowed and no quiet period was set,
            // and commit writes synchronously.
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(context.getString(R.string.pk_last_sync), System.currentTimeMillis());
            editor.putBoolean("missed_last_sync", missedLastSync);
            editor.commit();
        }
    }
}
