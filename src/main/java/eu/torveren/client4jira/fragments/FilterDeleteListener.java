/*
 * Deletes a filter chosen from the filter list, taking one of two paths based on the filter's
 * local column. A local filter row is removed through a batch operation task. Any other filter
 * stays in the table but is hidden, unstarred and unlinked from its issues, all through the
 * activity's content resolver on the thread that delivers the click.
 */
package eu.torveren.client4jira.fragments;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.LinkFilterIssueContract;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.BatchOperationTask;

class FilterDeleteListener implements DialogInterface.OnClickListener {
    final FiltersListFragment fragment;
    final long filterId;

    FilterDeleteListener(FiltersListFragment fragment, long filterId) {
        this.fragment = fragment;
        this.filterId = filterId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ContentResolver resolver = this.fragment.getActivity().getContentResolver();
        Uri filterUri = ContentUris.withAppendedId(FilterTable.CONTENT_URI, this.filterId);
        // Only the local column of the filter's row is read; if no row matches, isLocal stays
        // false and the hide path below is taken.
        Cursor cursor = resolver.query(filterUri, new String[]{"local"}, null, null, null);
        boolean isLocal = false;
        if (cursor.moveToFirst()) {
            JiraLog.debug("got that");
            // Any non-zero value counts as local: 1 selects the delete branch and 0 the hide
            // branch.
            isLocal = cursor.getInt(0) != 0;
        }

        cursor.close();
        if (!isLocal) {
            // Non-local filters are only hidden and detached from their issues.
            ContentValues values = new ContentValues();
            values.put("hidden", true);
            resolver.update(filterUri, values, null, null);
            AppUtils.setStarred(this.fragment.getActivity(), filterUri, false);
            // Deleting the filter-to-issue link rows detaches the filter from its issues while the
            // filter row itself remains.
            resolver.delete(LinkFilterIssueContract.CONTENT_URI, "filter_id=?", SqlUtils.idArgs(this.filterId));
        } else {
            ContentProviderOperation operation = ContentProviderOperation.newDelete(FilterTable.CONTENT_URI).withSelection("_id=?", SqlUtils.idArgs(this.filterId)).build();
            (new BatchOperationTask(this.fragment.getActivity())).execute(new ContentProviderOperation[]{operation});
        }

    }
}
