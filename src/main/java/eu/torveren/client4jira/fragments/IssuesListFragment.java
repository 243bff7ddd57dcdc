/*
 * Shows a list of issues through a CursorLoader. Its URI, selection and sort order depend on the
 * list mode, the filter id, the shown project and account, and an optional search query. The sort
 * order comes from the filter row when a filter id is set, otherwise from a per-mode preference;
 * onSortBySelected writes it back to the same place and restarts the loader. Refreshing starts a
 * sync of the filter, so it does nothing without a filter id. Multi-selection is handled by
 * IssueActionModeCallback and IssueLongClickListener, which share checkedIds and actionMode with
 * this fragment.
 */
package eu.torveren.client4jira.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.ItemFilter;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.lib.Refreshable;
import eu.torveren.client4jira.lib.ScheduleSyncTask;
import eu.torveren.client4jira.lib.SelectionBuilder;
import eu.torveren.client4jira.lib.dialogs.FilterNotificationsDialog;
import eu.torveren.client4jira.lib.dialogs.SortByDialog;
import eu.torveren.client4jira.lib.dialogs.SortByListener;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.EntityType;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IssuesListFragment extends BaseSelectionFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        SortByListener,
        ItemFilter,
        Refreshable {

    // 0 filter, 1 search, 2 starred, 3 changed, 4 discussed, 5 tracked, 6 watched
    private int listMode;
    /**
     * Filter row id from the "id" argument; 0 means no filter, which turns off notification
     * cancelling, syncing and the per-filter sort order.
     */
    long filterId;
    private String filterName;

    /**
     * Search text for mode 1; it is trimmed in place each time the loader is created.
     */
    private String query;
    private boolean orderByDesc = false;
    /**
     * Reused matcher, reset onto each query, that matches only all-digit text, so "123" is treated
     * as an issue number.
     */
    private final Matcher issueKeyMatcher = Pattern.compile("[0-9]+").matcher("");
    ActionMode actionMode = null;
    /**
     * Maps list position to issue row id for the checked rows; IssueActionModeCallback fills it
     * and clears it.
     */
    final SparseArray<Long> checkedIds = new SparseArray<Long>();
    /**
     * The same instance is set on the ListView and also passed to startActionMode by the
     * long-click listener.
     */
    final AbsListView.MultiChoiceModeListener multiChoiceListener = new IssueActionModeCallback(this);

    @Override
    protected int getEmptyTextRes() {
        return R.string.no_data_issues;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments the defaults stay: filter 0, mode 0 and no query.
            filterId = getArguments().getLong("id", 0);
            filterName = getArguments().getString("name");
            query = getArguments().getString("query");
            listMode = getArguments().getInt("issue_list_mode", 0);
            filterUpdated = getArguments().getBoolean("filter_updated", false);
        }

        JiraLog.debug("Project ID: ", projectId);
        JiraLog.debug("Filter ID: ", filterId);
        JiraLog.debug("List mode: ", listMode);
        JiraLog.debug("Search bundle: ", getActivity().getIntent().getBundleExtra(
                "app_data"));
        JiraLog.debug("Issues List created");

        if (filterId > 0) {
            new NotificationCancelTask(this).execute(filterId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Mode 5 gets the restore menu and mode 3 the mark-read item; every other mode gets the
        // filter-updated item, which is passed to updateFilterMenuItem.
        if (listMode == 5) {
            inflater.inflate(R.menu.restore_tracked_notifications, menu);
        } else if (listMode == 3) {
            inflater.inflate(R.menu.m_mark_read, menu);
        } else {
            inflater.inflate(R.menu.m_filter_updated, menu);
            updateFilterMenuItem(menu.findItem(R.id.m_filter_updated));
        }
        // The notification, sort, edit and remove entries are added for mode 0 only.
        if (listMode == 0) {
            inflater.inflate(R.menu.m_filter_notifications, menu);
            inflater.inflate(R.menu.m_filter_sortby, menu);
            inflater.inflate(R.menu.mc_edit, menu);
            inflater.inflate(R.menu.mc_filter_remove_issues, menu);
        }
        // Each time the menu is created a sync may start, gated by the due check below.
        refreshIfStale();
    }

    private void refreshIfStale() {
        JiraLog.debug("IssuesList Initial refresh");
        // Needs a positive filter id and an attached activity; isSyncDue is given the refresh and
        // quiet-period preference keys and the filter row.
        if (filterId > 0 && getActivity() != null && AppUtils.isSyncDue(getActivity(),
                R.string.pk_refresh_issues, R.string.pk_refresh_issues_quiet_period,
                FilterTable.CONTENT_URI, filterId)) {
            refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.m_issue_mark_read:
                ContentValues values = new ContentValues();
                // Viewed is set 10000 ms ahead, so afterwards updated>viewed and created>viewed
                // stay false for any timestamp up to ten seconds past now.
                values.put("viewed", System.currentTimeMillis() + 10000);
                // The update is narrowed to the shown project or account, as in the loader.
                SelectionBuilder markSelection = narrowToShown(
                        new SelectionBuilder().addSelection("(viewed=0 OR updated>viewed OR created>viewed)"));
                getActivity().getContentResolver().update(IssueTable.CONTENT_URI, values,
                        markSelection.getSelection(), markSelection.getSelectionArgs());
                // Reloads the list so the new read state appears at once.
                getLoaderManager().restartLoader(getLoaderId(), null, this);
                break;
            case R.id.m_filter_notifications:
                FilterNotificationsDialog filterDialog = new FilterNotificationsDialog();
                Bundle args = new Bundle();
                args.putLong("id", filterId);
                filterDialog.setArguments(args);
                filterDialog.show(getFragmentManager(), "FilterNotifications");
                break;
            case R.id.m_issues_sort:
                SortByDialog sortDialog = SortByDialog.newInstance(this);
                Bundle dialogArguments = new Bundle();
                dialogArguments.putLong("id", filterId);
                // The current order is handed to the dialog; the user's choice comes back through
                // onSortBySelected.
                dialogArguments.putString("ORDER_BY", orderBy);
                sortDialog.setArguments(dialogArguments);
                sortDialog.show(getFragmentManager(), "OrderBy");
                break;
            case R.id.m_edit:
                AppUtils.openFilter(getActivity(), filterId, accountId, projectId);
                break;
            case R.id.m_remove_issues:
                AppUtils.confirmRemoveFilterIssues(getActivity(), EntityType.FILTER, filterId);
                break;
            case R.id.m_restore_tracked_notifications:
                new ScheduleSyncTask().execute(getActivity());
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        switch (menuItem.getItemId()) {
            case R.id.m_issue_transition:
                long localAccountId = accountId;
                long localProjectId = projectId;
                // If either id is 0, both are looked up for the pressed row's issue id before
                // starting the transition.
                if (localAccountId == 0 || localProjectId == 0) {
                    Map<String, Long> projectAccountIds = loadAccountProjectIds(menuInfo.id);
                    localAccountId = projectAccountIds.get("account_id");
                    localProjectId = projectAccountIds.get("project_id");
                }
                AppUtils.transitionIssue(getActivity(), localAccountId, localProjectId, menuInfo.id);
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        JiraLog.debug(new Object[]{"ORDER BY IN LOADER: ", orderBy});
        SelectionBuilder selection = new SelectionBuilder();

        // With the filter-updated setting on, only unviewed issues or issues changed since viewed
        // are kept, in every mode.
        if (filterUpdated) {
            selection.addSelection("(viewed=0 OR updated>viewed OR created>viewed)");
        }

        narrowToShown(selection);

        switch (listMode) {
            case 3:
                selection.addSelection(" (viewed=0 OR updated>viewed OR created>viewed)");
                return new CursorLoader(getActivity(), ProviderView.ISSUE.uri, null,
                        selection.getSelection(), selection.getSelectionArgs(), orderBy);
            case 1:
                // Trimmed before it is saved and matched, so " 42 " still counts as a number.
                query = query.trim();
                // Mode 1 is the provider's query-only mode, which matches the null second line
                // passed to saveRecentQuery.
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(),
                        "eu.torveren.client4jira.provider.SearchSuggestionsProvider",
                        1);
                suggestions.saveRecentQuery(query, null);
                JiraLog.debugTagged("SEARCH", "Order by ", orderBy);
                issueKeyMatcher.reset(query);
                // Digits only: "42" becomes key LIKE '%-42', matching keys ending in -42; any
                // other text is searched in name, key and description.
                if (issueKeyMatcher.matches()) {
                    selection.addSelection("key LIKE '%-" + query + "'");
                } else {
                    // the query is written into the SQL literal, so quotes are doubled
                    String escapedQuery = query.replace("'", "''");
                    selection.addSelection("(name LIKE '%" + escapedQuery + "%'"
                            + " OR key LIKE '%" + escapedQuery + "%' OR "
                            + "description LIKE '%" + escapedQuery + "%')");
                }
                Uri uri;
                // Without a filter, the search runs over all issues and its order is forced to key
                // DESC, replacing any stored order.
                if (filterId == 0) {
                    orderBy = "key DESC";
                    uri = ProviderView.ISSUE.uri;
                } else {
                    uri = ContentUris.withAppendedId(ProviderView.FILTERED_ISSUES.uri, filterId);
                }
                JiraLog.debugTagged("SEARCH", selection.getSelection(), " => ",
                        Arrays.toString(selection.getSelectionArgs()));
                JiraLog.debugTagged("SEARCH", "URI => ", uri, " ORDER BY: ", orderBy);
                return new CursorLoader(getActivity(), uri, null, selection.getSelection(),
                        selection.getSelectionArgs(), orderBy);
            case 2:
                // The value is bound as a selection argument rather than written into the SQL
                // text.
                selection.addSelectionWithArg("star=?", "1");
                return new CursorLoader(getActivity(), ProviderView.ISSUE.uri, null,
                        selection.getSelection(), selection.getSelectionArgs(), orderBy);
            case 6:
                selection.addSelectionWithArg("watching=?", "1");
                return new CursorLoader(getActivity(), ProviderView.ISSUE.uri, null,
                        selection.getSelection(), selection.getSelectionArgs(), orderBy);
            case 5:
                // One bracketed clause, so the OR stays within the account or project narrowing.
                selection.addSelectionWithArg("(track_time>? OR track_paused_time>?)", "0").addSelectionArg("0");
                return new CursorLoader(getActivity(), ProviderView.ISSUE.uri, null,
                        selection.getSelection(), selection.getSelectionArgs(), orderBy);
            case 4:
                SharedPreferences sharedPreferences = getSharedPreferences();
                long sinceMillis = AppUtils.getDiscussedSinceMillis(getActivity(),
                        sharedPreferences);
                // GROUP BY and HAVING ride inside the selection text, added after the other
                // clauses. With the default "3", only issues with more than 3 comments created
                // after sinceMillis remain. CNT must be supplied by PROJECTION_COUNT_COMMENTS, and
                // a non-numeric preference makes Integer.valueOf throw NumberFormatException.
                selection.addSelectionWithId("comment_created>? GROUP BY _id"
                        + " HAVING CNT > " + Integer.valueOf(sharedPreferences
                        .getString(getString(R.string.pk_jira_discussed_comments), "3")),
                        sinceMillis);
                return new CursorLoader(getActivity(), ProviderView.HOT_COMMENTS_ISSUES.uri,
                        SqlUtils.PROJECTION_COUNT_COMMENTS, selection.getSelection(),
                        selection.getSelectionArgs(), orderBy);

            default:
                // Mode 0 and any unlisted mode show the issues of the filter with id filterId.
                return new CursorLoader(getActivity(), getIssuesUri(), null,
                        selection.getSelection(), selection.getSelectionArgs(), orderBy);
        }
    }

    /** Narrows the selection to the shown project and account, where the list has them. */
    private SelectionBuilder narrowToShown(SelectionBuilder selection) {
        // Non-positive ids add nothing, so 0 leaves every project or account in; the same builder
        // is returned for chaining.
        if (projectId > 0) {
            selection.addSelectionWithId("project_id=?", projectId);
        }

        if (accountId > 0) {
            selection.addSelectionWithId("account_id=?", accountId);
        }
        return selection;
    }

    private Uri getIssuesUri() {
        return ContentUris.withAppendedId(ProviderView.FILTERED_ISSUES.uri, filterId);
    }

    @Override
    protected int getLoaderId() {
        // The same id is used for every restartLoader call in this class.
        return 60;
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        return AppUtils.createIssueListAdapter(getActivity());
    }

    @Override
    public boolean refresh() {
        // Returns false in every case; with no filter id nothing is synced.
        if (filterId > 0) {
            JiraLog.debug("Starting search, refresh");
            SyncManager.startFilterSync(getActivity(), filterId);
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        JiraLog.debug("ON ACTIVITY CREATED");
        ListView lv = getListView();
        // A dirty listener limits the list to single choice instead of modal multi-select.
        if (listener != null && listener.isDirty()) {
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        } else {
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        }
        lv.setMultiChoiceModeListener(multiChoiceListener);
        lv.setOnLongClickListener(new IssueLongClickListener(this));

        if (filterId > 0) {
            // Columns 0 and 1 of FILTER_COLUMNS are read as the stored order and a descending
            // flag; a null order falls back to position_in_filter, which is what a global sort
            // stores as null.
            Cursor cursor = getActivity().getContentResolver().query(ContentUris
                    .withAppendedId(FilterTable.CONTENT_URI, filterId), FILTER_COLUMNS, null, null,
                    null);
            if (cursor.moveToFirst()) {
                orderBy = cursor.getString(0);
                orderByDesc = cursor.getShort(1) == 1;
                if (orderBy == null) {
                    orderBy = "position_in_filter";
                }
            }
            cursor.close();
        } else {
            // Only modes 2 to 6 have a preference key; for modes 0 and 1, orderBy keeps whatever
            // value it already had.
            String defaultSortOrder = defaultOrderBy();
            String prefKey = null;
            switch (listMode) {
                case 4:
                    prefKey = getString(R.string.pk_orderby_discussed);
                    break;
                case 3:
                    prefKey = getString(R.string.pk_orderby_changed);
                    break;
                case 2:
                    prefKey = getString(R.string.pk_orderby_starred);
                    break;
                case 5:
                    prefKey = getString(R.string.pk_orderby_tracked);
                    break;
                case 6:
                    prefKey = getString(R.string.pk_orderby_watched);
                    break;
            }
            if (prefKey != null) {
                orderBy = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                        prefKey, defaultSortOrder);
            }
        }
        super.onActivityCreated(savedState);
    }

    @Override
    public void onSortBySelected(String sortBy, boolean desc, boolean globalSort) {
        // For example, sortBy "key" with desc gives "key DESC", and a null sortBy gives
        // "position_in_filter" or "position_in_filter DESC".
        orderBy = (sortBy != null ? sortBy : "position_in_filter") + (desc ? " DESC" : "");
        if (filterId > 0) {
            ContentValues values = new ContentValues();
            // A global sort clears the filter's own order, and onActivityCreated reads that null
            // back as position_in_filter.
            if (globalSort) {
                values.putNull("order_by");
                orderBy = "position_in_filter";
            } else {
                values.put("order_by", orderBy);
            }
            getActivity().getContentResolver().update(
                    ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId), values, null,
                    null);
        } else {
            // Without a filter, modes 0 and 1 have no key here, so their new order lives only in
            // memory until the fragment is recreated.
            String prefKey = null;
            switch (listMode) {
                case 4:
                    prefKey = getActivity().getString(R.string.pk_orderby_discussed);
                    break;
                case 3:
                    prefKey = getActivity().getString(R.string.pk_orderby_changed);
                    break;
                case 2:
                    prefKey = getActivity().getString(R.string.pk_orderby_starred);
                    break;
                case 5:
                    prefKey = getActivity().getString(R.string.pk_orderby_tracked);
                    break;
                case 6:
                    prefKey = getActivity().getString(R.string.pk_orderby_watched);
                    break;
            }
            if (prefKey != null) {
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(getActivity()).edit();
                // A global sort removes the per-mode key, so this load and later ones use
                // defaultOrderBy.
                if (globalSort) {
                    editor.remove(prefKey);
                    orderBy = defaultOrderBy();
                } else {
                    editor.putString(prefKey, orderBy);
                }
                editor.apply();
            }
        }
        JiraLog.debug("ORDER BY CHANGED> ", orderBy);
        // The new order takes effect only through the reloaded loader.
        getLoaderManager().restartLoader(getLoaderId(), null, this);
    }

    private String defaultOrderBy() {
        // Returns null for mode 0 and unknown modes, which passes no sort order to the loader.
        switch (listMode) {
            case 4:
                return "CNT DESC";
            case 3:
                return "updated DESC, created DESC";
            case 5:
                return "track_time";
            case 2:
            case 6:
                return "key";
            case 1:
                return "key DESC";
            default:
                return null;
        }
    }

    @Override
    public boolean accepts(int viewId) {
        switch (viewId) {
            case R.id.m_app_default:
                // Mode 0 stores the filter itself as default; other modes store "APP_FILTER" with
                // the mode number as the id, plus account and project.
                if (listMode == 0) {
                    new LaunchViewStore(getActivity()).setDefaultFilter(accountId, filterId);
                } else {
                    new LaunchViewStore(getActivity()).setAppLaunchView(
                            "APP_FILTER", accountId, (long) listMode, projectId);
                }
                break;
            case R.id.m_server_default:
                if (listMode == 0) {
                    new LaunchViewStore(getActivity()).setDefaultFilterForAccount(accountId,
                            filterId);
                } else {
                    new LaunchViewStore(getActivity()).setAccountLaunchView(
                            "APP_FILTER", accountId, (long) listMode, projectId);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onHostReady(DrawerActivity activity) {
        // Search results get no default-view buttons, and the server button also needs an account.
        if (listMode != 1) {
            activity.updateDefaultAppButton(true);

            if (accountId > 0) {
                activity.insertDrawerButton(R.id.m_server_default, R.string.m_default_view_server,
                        R.drawable.ic_menu_goto);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10000 with RESULT_OK is handled: the title is reloaded from column 2 of the
        // filter row, then a sync runs if one is allowed.
        if (requestCode == 10000) {
            if (resultCode == Activity.RESULT_OK) {
                Cursor cursor = getActivity().getContentResolver().query(
                        ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId),
                        FILTER_COLUMNS, null, null, null);
                if (cursor.moveToFirst()) {
                    getActivity().setTitle(cursor.getString(2));
                }
                cursor.close();
                if (AppUtils.isSyncAllowed(getActivity())) {
                    refresh();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected boolean supportsFilter() {
        // Returns whether a sync of this filter is currently running.
        return SyncManager.isFilterSyncing(filterId);
    }
}
