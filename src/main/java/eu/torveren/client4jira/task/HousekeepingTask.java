/*
 * Deletes locally stored issues that belong to no filter, then the rows and attachment folders
 * left orphaned, and finally stamps last_housekeeping in the default preferences. Issue ids are
 * gathered into one set from three queries: the housekeeping view, issue links with neither end in
 * a filter, and parent issues with no child in a filter along with those children. An id found
 * twice is therefore deleted once. The id deletions run in batches before a single batch of orphan
 * cleanups keyed on missing accounts, projects and issues. Any exception stops the remaining steps
 * but is only logged.
 */
package eu.torveren.client4jira.task;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.AttachmentTable;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.CustomFieldTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.HistoryTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.IssueTypeTable;
import eu.torveren.client4jira.provider.LinkFilterIssueContract;
import eu.torveren.client4jira.provider.LinkIssueAffectsVersionContract;
import eu.torveren.client4jira.provider.LinkedIssueComponentTable;
import eu.torveren.client4jira.provider.LinkedIssueFixVersionTable;
import eu.torveren.client4jira.provider.LinkedIssueLabelTable;
import eu.torveren.client4jira.provider.LinkedIssueWatcherTable;
import eu.torveren.client4jira.provider.LinkedIssuesTable;
import eu.torveren.client4jira.provider.PriorityTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.ResolutionTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.UserTable;
import eu.torveren.client4jira.provider.VersionTable;
import eu.torveren.client4jira.provider.WorklogTable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HousekeepingTask extends AsyncTask<Context, Void, Void> {

    protected Void doInBackground(Context... contexts) {
        // Only the first context is used, so callers must pass at least one.
        final Context context = contexts[0];

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String selection = null;
        String[] args = null;
        try {
            // When the keep-starred preference is on (default true), the view query is narrowed by
            // star=? with SqlUtils.ARGS_ZERO as its argument; when it is off, selection and args
            // stay null and every row of the view is taken.
            if (preferences.getBoolean(context.getString(R.string.pk_jira_keep_starred), true)) {
                selection = "star=?";
                args = SqlUtils.ARGS_ZERO;
            }
            final Cursor cursor = context.getContentResolver().query(ProviderView.HOUSEKEEPING_ISSUES.uri, null, selection, args, null);
            final Set<Long> issues = new HashSet<Long>();
            while (cursor.moveToNext()) {
                // The first column of the housekeeping view is read as the issue id.
                issues.add(cursor.getLong(0));
            }
            cursor.close();

            // Picks links whose inward and outward issues are both absent from link_filter_issue,
            // so a link touching any filtered issue keeps both of its ends.
            selection = "inward_issue NOT IN (SELECT issue_id FROM link_filter_issue)  AND outward_issue NOT IN (SELECT issue_id FROM link_filter_issue)";
            args = null;
            final Cursor linkCursor = context.getContentResolver().query(LinkedIssuesTable.CONTENT_URI, null, selection, args, null);
            final int inwardIssueIdx = linkCursor.getColumnIndex("inward_issue");
            final int outwardIssueIdx = linkCursor.getColumnIndex("outward_issue");
            while (linkCursor.moveToNext()) { // both ends of links between issues outside any filter
                issues.add(linkCursor.getLong(inwardIssueIdx));
                issues.add(linkCursor.getLong(outwardIssueIdx));
            }
            linkCursor.close();

            selection = "parent_id IS NOT NULL AND parent_id NOT IN (SELECT issue_id FROM link_filter_issue)";
            // DISTINCT yields each parent id once, even when that parent has many sub-tasks.
            final Cursor subTaskCursor = context.getContentResolver().query(IssueTable.CONTENT_URI, new String[] { "DISTINCT parent_id" }, selection, null, null);

            while (subTaskCursor.moveToNext()) {
                // Checks whether any child of this parent is in a filter; a single filtered child
                // keeps the parent and all of its siblings.
                selection = "parent_id=? AND _id IN (SELECT issue_id FROM link_filter_issue)";
                args = SqlUtils.idArgs(subTaskCursor.getLong(0));
                final Cursor filteredCursor = context.getContentResolver().query(IssueTable.CONTENT_URI, SqlUtils.PROJECTION_ID, selection, args, null);
                // With zero filtered children, the parent and every one of its children are queued
                // for deletion.
                if (filteredCursor.getCount() == 0) {
                    issues.add(subTaskCursor.getLong(0)); // add parent
                    final Cursor childCursor = context.getContentResolver().query(IssueTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "parent_id=?",
                            SqlUtils.idArgs(subTaskCursor.getLong(0)), null);
                    while (childCursor.moveToNext()) {
                        issues.add(childCursor.getLong(0));
                    }
                    childCursor.close();
                }
                filteredCursor.close();
            }
            subTaskCursor.close();

            JiraLog.info("Cleaning issues: ", issues.size());
            final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // Each id gets its own delete operation, and the list is flushed once it passes 50,
            // that is at 51 operations, so 120 ids go out as batches of 51, 51 and a final 18.
            for (final Long issue : issues) {
                ops.add(ContentProviderOperation.newDelete(IssueTable.CONTENT_URI).withSelection("_id=?", SqlUtils.idArgs(issue))
                        .build());
                if (ops.size() > 50) {
                    context.getContentResolver().applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", ops);
                    ops.clear();
                }
            }
            // Sends whatever is left after the loop; this list is empty when no ids were collected
            // or the count is a multiple of 51.
            context.getContentResolver().applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", ops);
            ops.clear();
            // delete inactive data
            ops.add(ContentProviderOperation.newDelete(IssueTable.CONTENT_URI).withSelection(
                    "account_id NOT IN (SELECT _id FROM account)", null).build());
            // These deletes share one batch and run in order. Tables keyed on account_id come
            // first, then components and versions whose project is gone, including projects
            // removed just above.
            ops.add(ContentProviderOperation.newDelete(ProjectTable.CONTENT_URI).withSelection(
                    "account_id NOT IN (SELECT _id FROM account)", null)
                    .build());
            ops.add(ContentProviderOperation.newDelete(FilterTable.CONTENT_URI).withSelection(
                    "account_id NOT IN (SELECT _id FROM account)", null)
                    .build());
            ops.add(ContentProviderOperation.newDelete(UserTable.CONTENT_URI).withSelection(
                    "account_id NOT IN (SELECT _id FROM account)", null)
                    .build());
            ops.add(ContentProviderOperation.newDelete(PriorityTable.CONTENT_URI).withSelection(
                    "account_id NOT IN (SELECT _id FROM account)", null)
                    .build());
            ops.add(ContentProviderOperation.newDelete(IssueTypeTable.CONTENT_URI).withSelection(
                    "account_id NOT IN (SELECT _id FROM account)", null)
                    .build());
            ops.add(ContentProviderOperation.newDelete(ResolutionTable.CONTENT_URI).withSelection(
                    "account_id NOT IN (SELECT _id FROM account)", null)
                    .build());
            ops.add(ContentProviderOperation.newDelete(CustomFieldTable.CONTENT_URI).withSelection(
                    "account_id NOT IN (SELECT _id FROM account)", null)
                    .build());
            ops.add(ContentProviderOperation.newDelete(ComponentTable.CONTENT_URI).withSelection(
                    "project_id NOT IN (SELECT _id FROM project)", null)
                    .build());
            ops.add(ContentProviderOperation.newDelete(VersionTable.CONTENT_URI).withSelection(
                    "project_id NOT IN (SELECT _id FROM project)", null)
                    .build());
            // The issue-keyed tables come after all issue deletions, so rows of issues removed by
            // id earlier or by missing account in this batch are swept here too.
            ops.add(ContentProviderOperation.newDelete(LinkFilterIssueContract.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)", null)
                    .build());
            ops.add(ContentProviderOperation.newDelete(LinkIssueAffectsVersionContract.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)",
                    null).build());
            ops.add(ContentProviderOperation.newDelete(LinkedIssueFixVersionTable.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)",
                    null).build());
            ops.add(ContentProviderOperation.newDelete(LinkedIssueComponentTable.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)",
                    null).build());
            ops.add(ContentProviderOperation.newDelete(LinkedIssueLabelTable.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)",
                    null).build());
            ops.add(ContentProviderOperation.newDelete(LinkedIssueWatcherTable.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)",
                    null).build());
            ops.add(ContentProviderOperation.newDelete(AttachmentTable.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)",
                    null).build());
            ops.add(ContentProviderOperation.newDelete(WorklogTable.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)",
                    null).build());
            ops.add(ContentProviderOperation.newDelete(CommentTable.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)",
                    null).build());
            ops.add(ContentProviderOperation.newDelete(HistoryTable.CONTENT_URI).withSelection(
                    "issue_id NOT IN (SELECT _id FROM issue)",
                    null).build());
            context.getContentResolver().applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", ops);

            // Each entry in the attachment cache directory is treated as one issue's folder, named
            // by its issue key.
            final File attachmentDir = AppUtils.getAttachmentCacheDir(context);
            if (attachmentDir != null && attachmentDir.exists() && attachmentDir.isDirectory()) {
                final Set<File> toDelete = new HashSet<File>();
                for (final File issueFile : attachmentDir.listFiles()) {
                    JiraLog.debug("Attachments dir: ", issueFile.getName());
                    final Cursor keyCursor = context.getContentResolver().query(IssueTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "key=?",
                            new String[] { issueFile.getName() }, null);
                    // toDel is true when some issue row has this key; only entries with no
                    // matching issue go into toDelete.
                    boolean toDel = keyCursor.getCount() > 0;
                    keyCursor.close();
                    if (!toDel) {
                        toDelete.add(issueFile);
                    }
                }
                for (final File f : toDelete) {
                    JiraLog.info("Delete attachments for issue ", f.getName());
                    // Files inside the folder are removed before the folder itself, because
                    // File.delete fails on a non-empty directory.
                    for (final File attachment : f.listFiles()) {
                        attachment.delete();
                    }
                    f.delete();
                }
            }
            JiraLog.info("Finished housekeeping");
        } catch (final Exception e) {
            JiraLog.errorWithThrowable("Failed to finish housekeeping", e);
        }
        // This sits outside the try, so the timestamp is written even when housekeeping stopped on
        // an exception.
        preferences.edit().putLong("last_housekeeping", System.currentTimeMillis()).apply();

        return null;
    }
}
