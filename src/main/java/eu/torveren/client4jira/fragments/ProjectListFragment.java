/*
 * Lists the account's projects from ProjectTable through a cursor loader and binds the name, key
 * and star columns to each row. The account id must be read from the arguments before the base
 * class starts the loader. A tap starts ProjectDetail with the account and the row id. A long
 * press offers storing that project as the app-wide or account default launch view in
 * LaunchViewStore.
 */
package eu.torveren.client4jira.fragments;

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

import eu.torveren.client4jira.ProjectDetail;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.lib.adapters.StarViewBinder;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;

/**
 * The projects of the account, starred first. A tap opens the project page; the context menu makes
 * the project the app or server default view.
 */
public class ProjectListFragment extends BaseListFragment {
    /**
     * The "account_id" argument; it filters the query and goes into every Intent and launch
     * setting.
     */
    private long accountId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set before super, which starts the loader.
        accountId = getArguments().getLong("account_id");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Starred rows sort first, and then the rows are ordered by name in the locale's
        // collation.
        return new CursorLoader(getActivity(), ProjectTable.CONTENT_URI, null, "account_id=?",
                SqlUtils.idArgs(accountId), "star DESC, name COLLATE LOCALIZED ASC");
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        // Each column maps to the view at the same position: name to text1, key to text2 and star
        // to the star view. The cursor is null until the loader delivers one.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.list_item2_star, null, new String[] { "name", "key", "star" },
                new int[] { android.R.id.text1, android.R.id.text2, R.id.star }, 0);
        // StarViewBinder gets first chance at binding each column.
        adapter.setViewBinder(new StarViewBinder(getActivity()));
        return adapter;
    }

    @Override
    protected int getLoaderId() {
        return 30;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(getActivity(), ProjectDetail.class);
        intent.putExtra("account_id", accountId);
        // The list id is the cursor's _id, which is used as the project id.
        intent.putExtra("project_id", id);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Both default-view entries go into the same menu for every row.
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.mc_app_default, menu);
        menuInflater.inflate(R.menu.mc_server_default, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The id of the long-pressed row, from the adapter's context menu info.
        long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        switch (item.getItemId()) {
            case R.id.m_app_default:
                // The app default is stored with the "PROJECT" type, this account and the pressed
                // project.
                new LaunchViewStore(getActivity()).setDefaultAppLaunch("PROJECT", accountId, id);
                return true;
            case R.id.m_server_default:
                new LaunchViewStore(getActivity()).setDefaultAccountLaunch("PROJECT", accountId, id);
                return true;
            default:
                // Other items go to the base fragment.
                return super.onContextItemSelected(item);
        }
    }
}
