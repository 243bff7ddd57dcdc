/*
 * Shows the filters of either a project or an account, depending on the list type in the fragment
 * arguments, and handles the actions on them. The list type decides three things together: which
 * loader id is used and so which query onCreateLoader builds, which view binders the adapter gets,
 * and whether a restore entry appears in the options menu. Row taps open the issues of a filter,
 * and the options menu adds or restores filters. The context menu offers sync, notification
 * settings, defaults, edit, issue removal and deletion for the long-pressed row.
 */
package eu.torveren.client4jira.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.IssueList;
import eu.torveren.client4jira.JqlFilterFormEdit;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.ItemFilter;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.lib.adapters.CompositeViewBinder;
import eu.torveren.client4jira.lib.adapters.KeyLabelViewBinder;
import eu.torveren.client4jira.lib.adapters.StarViewBinder;
import eu.torveren.client4jira.lib.dialogs.FilterNotificationsDialog;
import eu.torveren.client4jira.lib.dialogs.RestoreFiltersDialog;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.EntityType;

import java.util.HashSet;
import java.util.Set;

public class FiltersListFragment extends BaseListFragment implements ItemFilter {
    /**
     * Set from the arguments in onActivityCreated. Project filters are selected by it, and it is
     * passed on to the add, edit and issue list screens.
     */
    private Long projectId;
    private Long accountId;
    /**
     * 0 shows the project's local filters; any other value shows the account's filters, and only 1
     * also adds the restore menu entry.
     */
    private int filterListType = 0;
    private final Set<Integer> pendingIds = new HashSet<>();
    private boolean hasPendingRestore = false;

    @Override
    protected int getEmptyTextRes() {
        return R.string.no_data_filters;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Finishing when the intent carries neither id does not return from this method, so the
        // arguments below are still read and super still runs.
        if (!this.getActivity().getIntent().hasExtra("project_id") && !this.getActivity().getIntent().hasExtra("account_id")) {
            this.getActivity().finish();
        }

        // Both ids default to 0 when the argument is missing and are boxed into the Long fields.
        this.projectId = this.getArguments().getLong("project_id", 0L);
        this.accountId = this.getArguments().getLong("account_id");
        this.filterListType = this.getArguments().getInt("FILTER_LIST_TYPE", 0);
        JiraLog.debug("Project ID: ", this.projectId);
        JiraLog.debug("Account ID: ", this.accountId);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.m_add_filter, menu);
        // Only list type 1 gets the restore entry, added after the add entry.
        if (this.filterListType == 1) {
            inflater.inflate(R.menu.m_restore_filter, menu);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.m_add_filter:
                // The add form receives the current account and project ids as extras.
                intent = new Intent(this.getActivity(), JqlFilterFormEdit.class);
                intent.putExtra("account_id", this.accountId);
                intent.putExtra("project_id", this.projectId);
                this.startActivity(intent);
                break;
            case R.id.m_restore_filters:
                RestoreFiltersDialog restoreDialog = new RestoreFiltersDialog();
                Bundle args = new Bundle();
                // The restore dialog is told only the account id, through its arguments bundle.
                args.putLong("account_id", this.accountId);
                restoreDialog.setArguments(args);
                restoreDialog.show(this.getActivity().getSupportFragmentManager(), "restoreFilters");
                break;
            default:
                // Items not matched above go to the base class, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu info carries the long-pressed row's id, which the cases below act on.
        long id = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        boolean handled = true;
        FilterNotificationsDialog notificationsDialog;
        Bundle args;
        AlertDialog.Builder builder;
        switch (item.getItemId()) {
            case R.id.m_filter_notifications:
                notificationsDialog = new FilterNotificationsDialog();
                args = new Bundle();
                args.putLong("id", id);
                notificationsDialog.setArguments(args);
                notificationsDialog.show(this.getFragmentManager(), "FilterNotifications");
                break;
            case R.id.m_reload:
                SyncManager.startFilterSync(this.getActivity(), id);
                break;
            // Both default setters are given the account id and the row id; the app default takes
            // it as a long, the server default boxed as a Long.
            case R.id.m_app_default:
                (new LaunchViewStore(this.getActivity())).setDefaultFilter(this.accountId, id);
                break;
            case R.id.m_server_default:
                (new LaunchViewStore(this.getActivity())).setDefaultFilterForAccount(this.accountId, Long.valueOf(id));
                break;
            case R.id.m_edit:
                AppUtils.editFilter(this.getActivity(), id, this.accountId, this.projectId);
                break;
            case R.id.m_delete:
                builder = new AlertDialog.Builder(this.getActivity());
                // Only the yes button acts, and FilterDeleteListener then hides or deletes the
                // filter depending on its local flag. No closes the dialog without a listener.
                builder.setTitle(R.string.dlg_confirm_are_you_sure).setMessage(R.string.confirm_filter_delete).setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, new FilterDeleteListener(this, id));
                builder.create().show();
                break;
            case R.id.m_remove_issues:
                AppUtils.removeIssues(this.getActivity(), EntityType.FILTER, id);
                // falls through
            case R.id.m_project_default:
                // The project default item is consumed with no action, as is issue removal once it
                // has run.
                break;
            default:
                handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Opens the issue list for the tapped filter. The account id is read from the activity's
        // intent, defaulting to 0, instead of from the field.
        Intent intent = new Intent(this.getActivity(), IssueList.class);
        intent.putExtra("id", id);
        intent.putExtra("project_id", this.projectId);
        intent.putExtra("account_id", this.getActivity().getIntent().getLongExtra("account_id", 0L));
        // The list mode extra is 0 for every launch from here.
        intent.putExtra("issue_list_mode", 0);
        this.startActivity(intent);
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        // Name, description and star map by position to text1, text2 and the star view.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.getActivity(), R.layout.list_item2_star, null, new String[]{"name", "description", "star"}, new int[]{android.R.id.text1, android.R.id.text2, R.id.star}, 0);
        StarViewBinder starBinder = new StarViewBinder(this.getActivity());
        // List type 0 uses the star binder alone; other types wrap it in a composite together with
        // a key-label binder on text1.
        if (this.filterListType == 0) {
            adapter.setViewBinder(starBinder);
        } else {
            CompositeViewBinder compositeBinder = new CompositeViewBinder();
            compositeBinder.addBinder(starBinder);
            compositeBinder.addBinder(new KeyLabelViewBinder(android.R.id.text1));
            adapter.setViewBinder(compositeBinder);
        }

        return adapter;
    }

    @Override
    protected int getLoaderId() {
        // The id chooses the query in onCreateLoader: type 0 gives 50, and any other type gives
        // 51.
        return this.filterListType == 0 ? 50 : 51;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        CursorLoader loader;
        // For example, list type 1 yields id 51, which loads the filters view with the selection
        // from AppUtils bound to the account id. Type 0 yields 50, which loads only this project's
        // rows whose local column is 1. Both sort starred rows first, then by name with SQLite's
        // LOCALIZED collation.
        if (loaderId == 51) {
            String selection = AppUtils.filterSelection(this.getActivity());
            JiraLog.debugTagged("FILTERS", selection);
            loader = new CursorLoader(this.getActivity(), ProviderView.FILTERS.uri, null, selection, SqlUtils.idArgs(this.accountId), "star DESC, name COLLATE LOCALIZED ASC");
        } else {
            loader = new CursorLoader(this.getActivity(), FilterTable.CONTENT_URI, (String[]) null, "project_id=? AND local=1", SqlUtils.idArgs(this.projectId), "star DESC, name COLLATE LOCALIZED ASC");
        }

        return loader;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = this.getActivity().getMenuInflater();
        // Items are added to the menu in this inflation order, from reload to delete.
        inflater.inflate(R.menu.m_reload, menu);
        inflater.inflate(R.menu.m_filter_notifications, menu);
        inflater.inflate(R.menu.mc_app_default, menu);
        inflater.inflate(R.menu.mc_server_default, menu);
        inflater.inflate(R.menu.mc_edit, menu);
        inflater.inflate(R.menu.mc_filter_remove_issues, menu);
        inflater.inflate(R.menu.mc_delete, menu);
    }

    @Override
    public boolean accepts(int value) {
        // Rejects every value.
        return false;
    }
}
