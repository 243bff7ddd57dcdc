/*
 * Handles the positive button of a filter delete-confirmation dialog. It builds a single provider
 * delete for that filter's row and runs it through a batch operation task created with the list's
 * activity.
 */
package eu.torveren.client4jira.fragments;

import android.content.ContentProviderOperation;
import android.content.DialogInterface;

import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.BatchOperationTask;

/**
 * Confirm-delete listener for FiltersListFragment; it always deletes the filter row outright, with no
 * check on the local flag.
 */
class FilterDeleteConfirmListener implements DialogInterface.OnClickListener {
    final FiltersListFragment list;
    final long filterId;

    FilterDeleteConfirmListener(FiltersListFragment list, long filterId) {
        this.list = list;
        this.filterId = filterId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Selecting on _id with the id as a bound argument limits the delete to that one row; the
        // activity is looked up at click time.
        ContentProviderOperation operation = ContentProviderOperation.newDelete(FilterTable.CONTENT_URI).withSelection("_id=?", SqlUtils.idArgs(this.filterId)).build();
        (new BatchOperationTask(this.list.getActivity())).execute(new ContentProviderOperation[]{operation});
    }
}
