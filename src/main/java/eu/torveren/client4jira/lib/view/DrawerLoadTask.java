package eu.torveren.client4jira.lib.view;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Spinner;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.ProjectItem;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the servers with their filters and projects (each with its filters) in the background,
 * then puts them into the drawer as a navigation spinner showing the current server or project.
 */
public class DrawerLoadTask extends AsyncTask<Void, Void, List<ProjectItem>> {

    /**
     * Read by index in doInBackground: 0 id, 1 name, 2 key.
     */
    private static final String[] PROJECT_COLUMNS = { "project_id", "project_name", "key" };

    final DrawerActivity activity;

    public DrawerLoadTask(DrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    protected List<ProjectItem> doInBackground(Void... params) {
        final ContentResolver resolver = activity.getContentResolver();
        // Same preference as the project order of the view: sorted by key, shown with the key first.
        final boolean showKey = activity.getSharedPreferences().getBoolean(
                activity.getString(R.string.pk_ui_drawer_navigation_order_by_key), true);
        final List<ProjectItem> items = new ArrayList<ProjectItem>();
        final Cursor accounts = resolver.query(AccountTable.CONTENT_URI,
                SqlUtils.PROJECTION_ID_NAME, null, null, null);
        // Item order is drawer order: each server, then its own filters, then each project
        // followed by its filters.
        while (accounts.moveToNext()) {
            final long accountId = accounts.getLong(0);
            // A server item has neither a project id nor a filter id.
            items.add(new ProjectItem(accounts.getString(1), null, accountId, null, null, showKey));
            // Only server-wide filters go here, because filters bound to a project are listed
            // under that project. Hidden filters are never listed.
            addFilters(items, ContentUris.withAppendedId(ProviderView.SERVER_FILTERS.uri, accountId),
                    "project_id IS NULL AND hidden=0", accountId, null);
            // The view's _id is the account id.
            final Cursor projects = resolver.query(ProviderView.ACCOUNT_PROJECT.uri,
                    PROJECT_COLUMNS, "_id=?", SqlUtils.idArgs(accountId), null);
            while (projects.moveToNext()) {
                final long projectId = projects.getLong(0);
                items.add(new ProjectItem(projects.getString(1), projects.getString(2), accountId,
                        projectId, null, showKey));
                addFilters(items, ContentUris.withAppendedId(ProviderView.PROJECT_FILTERS.uri,
                        projectId), "hidden=0", accountId, projectId);
            }
            // Closed per account, before the next account's projects are queried.
            projects.close();
        }
        accounts.close();
        return items;
    }

    /**
     * Filter items carry the filter id as their parent id.
     */
    private void addFilters(List<ProjectItem> items, Uri uri, String selection, long accountId,
                            Long projectId) {
        final Cursor filters = activity.getContentResolver().query(uri,
                SqlUtils.PROJECTION_ID_NAME, selection, null, null);
        while (filters.moveToNext()) {
            // Filter items never show the key; that flag only affects server and project items.
            items.add(new ProjectItem(filters.getString(1), null, accountId, projectId,
                    filters.getLong(0), false));
        }
        filters.close();
    }

    @Override
    protected void onPostExecute(List<ProjectItem> items) {
        // With no accounts no spinner is added at all.
        if (items.isEmpty()) {
            return;
        }
        final NavSpinnerAdapter adapter = new NavSpinnerAdapter(activity,
                android.R.layout.simple_spinner_item);
        adapter.addAll(items);
        final Spinner spinner = new Spinner(activity);
        spinner.setId(R.id.drawer_navigation);
        spinner.setAdapter(adapter);
        // Set first, so that the listener gets (and skips) the initial selection.
        spinner.setOnItemSelectedListener(new NavItemSelectListener(activity));
        spinner.setSelection(currentPosition(items), false);
        // Below the back button, above the view menu.
        activity.insertDrawerView(activity.findViewById(R.id.back) != null ? 1 : 0, spinner);
    }

    /**
     * The item of the activity's project, or of its server when it has none; the first item when
     * that is not listed.
     */
    private int currentPosition(List<ProjectItem> items) {
        // Only server and project items have a null parent id. A server item's null project id
        // counts as 0, which matches an activity with no project.
        for (int i = 0; i < items.size(); i++) {
            final ProjectItem item = items.get(i);
            final long projectId = item.getProjectId() == null ? 0 : item.getProjectId();
            if (item.getParentId() == null && item.getAccountId() == activity.getAccountId()
                    && projectId == activity.getProjectId()) {
                return i;
            }
        }
        return 0;
    }
}
