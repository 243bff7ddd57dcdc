/*
 * Shows one project's versions as a two-line list and acts on them. A tap opens IssueList with the
 * version's row id and the fix-version issue query. A long press offers three menus whose actions
 * all use that same row id. projectId and accountId come from the fragment arguments and are read
 * by the loader, the tap handler and the context menu, so the arguments must hold both keys.
 */
package eu.torveren.client4jira.fragments;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.IssueList;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.VersionTable;
import eu.torveren.client4jira.task.EntityType;

/**
 * Versions of a project; a tap lists the issues fixed in the version (list mode 10).
 */
public class VersionsFragment extends BaseListFragment {
    private long projectId;
    private long accountId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set before super, which starts the loader.
        projectId = getArguments().getLong("project_id");
        accountId = getArguments().getLong("account_id");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns every column, which covers the _id the cursor adapter needs
        // and the name and description columns it binds; the project id goes in as a bound
        // argument, not into the selection text.
        return new CursorLoader(getActivity(), VersionTable.CONTENT_URI, null, "project_id=?",
                SqlUtils.idArgs(projectId), null);
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        // The adapter starts with a null cursor and gets one when the loader delivers; flags 0
        // turn off the adapter's own requery and content observing, since the loader supplies
        // fresh cursors.
        return new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[] { "name", "description" },
                new int[] { android.R.id.text1, android.R.id.text2 }, 0);
    }

    @Override
    protected int getLoaderId() {
        return 41;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent listIssues = new Intent(getActivity(), IssueList.class);
        // id is the _id of the tapped version row, and the same id is appended to the fix-version
        // view URI, so version 7 gives that view's URI ending in /7.
        listIssues.putExtra("id", id);
        listIssues.putExtra("project_id", projectId);
        listIssues.putExtra("account_id", accountId);
        listIssues.putExtra("issue_list_mode", 10);
        listIssues.putExtra("query_uri", ContentUris.withAppendedId(
                ProviderView.FIX_VERSION_ISSUES.uri, id));
        listIssues.putExtra("data_uri", VersionTable.CONTENT_URI);
        startActivity(listIssues);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.mc_app_default, menu);
        menuInflater.inflate(R.menu.mc_server_default, menu);
        menuInflater.inflate(R.menu.mc_filter_remove_issues, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row id of the long-pressed version is shared by all three actions below; items not
        // handled here go to the superclass.
        long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        switch (item.getItemId()) {
            case R.id.m_app_default:
                // Both defaults are stored under the type "VERSION" with the account and the
                // version's row id; the app default and the per-server default differ only in the
                // store method called.
                new LaunchViewStore(getActivity()).setDefaultAppLaunch("VERSION", accountId, id);
                return true;
            case R.id.m_server_default:
                new LaunchViewStore(getActivity()).setDefaultAccountLaunch("VERSION", accountId, id);
                return true;
            case R.id.m_remove_issues:
                AppUtils.confirmRemoveFilterIssues(getActivity(), EntityType.VERSION, id);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
}
