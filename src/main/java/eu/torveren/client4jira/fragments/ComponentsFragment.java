/*
 * Lists the components of one project and, on a click, opens an issue list limited to that
 * component. onActivityCreated reads the project id from the hosting activity's intent and the
 * account id from the fragment arguments, and createLoader then queries components by that project
 * id. A click does two provider lookups, one for the project key and one for the component name,
 * and starts IssueList with component URIs. The context menu stores the component as a default
 * launch view or asks to remove its issues.
 */
package eu.torveren.client4jira.fragments;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import eu.torveren.client4jira.IssueList;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JqlBuilder;
import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.lib.ResolutionFilter;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.EntityType;

public class ComponentsFragment extends BaseListFragment {
    /** The selected projects id */
    private Long projectId;
    /** The selected accounts ID */
    private long accountId;

    /** {@inheritDoc} */
    @Override
    protected int getEmptyTextRes() {
        return R.string.no_data_components;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        return createLoader(id, args);
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // finish() only schedules the activity to close, so the lines below still run and read a
        // project id of 0 in that case.
        if (!getActivity().getIntent().hasExtra("project_id")) {
            getActivity().finish();
        }
        // The project id is taken from the activity's intent while the account id comes from the
        // fragment arguments. Both are set before super is called and before createLoader reads
        // projectId.
        projectId = getActivity().getIntent().getLongExtra("project_id", 0L);
        accountId = getArguments().getLong("account_id");

        JiraLog.debug("Project ID: ", projectId);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String projectName = null;
        String projectKey = null;
        // Index 2 of the PROJECTION_ISSUE row is read as the project key and index 3 as the
        // project name.
        Cursor cursor = getActivity().getContentResolver().query(ContentUris.withAppendedId(
                ProjectTable.CONTENT_URI, projectId), SqlUtils.PROJECTION_ISSUE, null, null, null);
        if (cursor.moveToFirst()) {
            projectKey = cursor.getString(2);
            projectName = " (" + cursor.getString(3) + ")";
        }
        cursor.close();

        Long componentId = null;
        String componentName = null;
        cursor = getActivity().getContentResolver().query(
                ContentUris.withAppendedId(ComponentTable.CONTENT_URI, id),
                SqlUtils.PROJECTION_ID_NAME, null, null, null);
        if (cursor.moveToFirst()) {
            componentId = cursor.getLong(0);
            componentName = cursor.getString(1);
            // The label becomes the component name followed by the project name in parentheses.
            // For example, UI and Mobile give "UI (Mobile)".
            projectName = componentName + projectName;
        }
        cursor.close();

        // The issue list opens only when both the project row and the component row were found.
        // Otherwise the click does nothing.
        if ((projectKey != null) && (componentId != null)) {
            JqlBuilder jqlBuilder = new JqlBuilder();
            jqlBuilder.addProject(projectKey);
            jqlBuilder.addComponent(componentName);
            // The resolution filter comes from the stored preference and defaults to OPEN.
            // Enum.valueOf throws IllegalArgumentException if the stored text is not an exact
            // constant name.
            jqlBuilder.setResolutionFilter(ResolutionFilter.valueOf(
                    getSharedPreferences().getString(getString(R.string.pk_jira_jql_resolution),
                    "OPEN")));

            // Trigger the issue list and pass the component query
            Intent listIssues = new Intent(getActivity(), IssueList.class);
            listIssues.putExtra("id", componentId);
            listIssues.putExtra("project_id", projectId);
            // The account id is read again from the activity's intent, not from the fragment's
            // accountId field.
            listIssues.putExtra("account_id", getActivity().getIntent().getLongExtra(
                    "account_id", 0L));
            // Use component mode
            listIssues.putExtra("issue_list_mode", 11);

            // The query URI appends the component id to the component-issues view, so component 12
            // gives that view's URI ending in /12.
            listIssues.putExtra("query_uri", ContentUris.withAppendedId(
                    ProviderView.COMPONENT_ISSUES.uri, componentId));
            listIssues.putExtra("data_uri", ComponentTable.CONTENT_URI);
            startActivity(listIssues);
        }
    }

    /** Creates a loader for the components of the current project */
    public CursorLoader createLoader(int id, Bundle args) {
        // Only components whose project_id equals the current project are loaded.
        return new CursorLoader(getActivity(), ComponentTable.CONTENT_URI, null,
                "project_id=?", SqlUtils.idArgs(projectId), null);
    }

    /** {@inheritDoc} */
    @Override
    protected SimpleCursorAdapter createAdapter() {
        return new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[] {
                        "name", "description" },
                        new int[] { android.R.id.text1, android.R.id.text2 }, 0);
    }

    /** {@inheritDoc} */
    @Override
    protected int getLoaderId() {
        return 40;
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
        AdapterView.AdapterContextMenuInfo objectInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        boolean eventHandled = true;
        switch (item.getItemId()) {
            // The project default item is accepted as handled but does nothing.
            case R.id.m_project_default:
                break;
            case R.id.m_server_default:
                // The component row id is stored as the default launch view for this account under
                // the COMPONENT type. The app default below does the same at app level.
                new LaunchViewStore(getActivity()).setDefaultAccountLaunch("COMPONENT", accountId,
                        objectInfo.id);
                break;
            case R.id.m_app_default:
                new LaunchViewStore(getActivity()).setDefaultAppLaunch("COMPONENT", accountId,
                        objectInfo.id);
                break;
            case R.id.m_remove_issues:
                AppUtils.confirmRemoveFilterIssues(getActivity(), EntityType.COMPONENT,
                        objectInfo.id);
                break;
            default:
                // Other items return false here, and the base fragment's handler is not consulted.
                eventHandled = false;
        }

        return eventHandled;
    }
}
