/*
 * Lists the issues read from "query_uri", with an optional restriction to unseen or changed issues
 * and a user-chosen sort. When the sync interval has passed, opening the list or swiping enqueues
 * a request sync of the "data_uri" row "id". A components URI syncs the component link table with
 * "component_id", and any other URI syncs the fix-version table with "version_id".
 */
package eu.torveren.client4jira.fragments;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.Refreshable;
import eu.torveren.client4jira.lib.dialogs.SortByDialog;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.LinkedIssueComponentTable;
import eu.torveren.client4jira.provider.LinkedIssueFixVersionTable;

/**
 * Issues of one component or version (list modes 11 and 10), read from "query_uri"; a refresh
 * syncs the issues of the "data_uri" row "id".
 */
public class IssueListFragment extends BaseSelectionFragment
        implements SwipeRefreshLayout.OnRefreshListener, Refreshable {

    private long dataId;
    private Uri dataUri;
    private Uri queryUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three arguments must be set by the creator, as they are read without defaults.
        dataId = getArguments().getLong("id");
        dataUri = getArguments().getParcelable("data_uri");
        queryUri = getArguments().getParcelable("query_uri");
        // The views have no filter position; null keeps the view's own order.
        orderBy = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The sync check runs once the activity exists, because isSyncDue needs it as a Context.
        if (AppUtils.isSyncDue(getActivity(), R.string.pk_refresh_issues,
                R.string.pk_refresh_issues_quiet_period, dataUri, dataId)) {
            refresh();
        }
    }

    @Override
    protected int getEmptyTextRes() {
        return R.string.no_data_issues;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.m_filter_updated, menu);
        updateFilterMenuItem(menu.findItem(R.id.m_filter_updated));
        // The "updated" toggle is inflated and set to its current state before the sort entry is
        // added.
        inflater.inflate(R.menu.m_filter_sortby, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the sort entry is handled here, and everything else goes to the base fragment.
        if (item.getItemId() != R.id.m_issues_sort) {
            return super.onOptionsItemSelected(item);
        }
        SortByDialog sortDialog = SortByDialog.newInstance(this);
        Bundle dialogArguments = new Bundle();
        // The current order is passed in, or null when the view's own order is in use.
        dialogArguments.putString("ORDER_BY", orderBy);
        sortDialog.setArguments(dialogArguments);
        sortDialog.show(getFragmentManager(), "OrderBy");
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // filterUpdated comes from the base fragment. When it is set, only issues never viewed or
        // changed after they were viewed are kept.
        return new CursorLoader(getActivity(), queryUri, null,
                filterUpdated ? "(viewed=0 OR updated>viewed OR created>viewed)" : null, null,
                orderBy);
    }

    @Override
    protected int getLoaderId() {
        return 61;
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        return AppUtils.createIssueListAdapter(getActivity());
    }

    @Override
    public void onSortBySelected(String sortBy, boolean desc, boolean reset) {
        // For example, choosing "updated" with desc set gives "updated DESC", while reset or a
        // null sortBy goes back to null.
        orderBy = reset || sortBy == null ? null : sortBy + (desc ? " DESC" : "");
        // Restarting the loader makes onCreateLoader run again with the new orderBy.
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    @Override
    public boolean refresh() {
        // The URI decides both the link table and its foreign-key column. Any URI other than the
        // component table is treated as a version.
        final boolean component = ComponentTable.CONTENT_URI.equals(dataUri);
        SyncManager.enqueueRequestSync(getActivity(), dataUri, accountId, dataId,
                component ? LinkedIssueComponentTable.CONTENT_URI
                        : LinkedIssueFixVersionTable.CONTENT_URI,
                component ? "component_id" : "version_id",
                ContentUris.withAppendedId(dataUri, dataId));
        return true;
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    protected boolean supportsFilter() {
        return SyncManager.isRequestSyncing(dataUri);
    }

    @Override
    public void onHostReady(DrawerActivity host) {
        // No drawer entries of its own.
    }
}
