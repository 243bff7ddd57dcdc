/*
 * Builds the project screen for the inherited accountId and projectId. The project row gives the
 * title and subtitle, and the filters, components, versions and activity stream tabs each get the
 * activity's extras. When the menu is first built, a due project sync starts UpdateProjectsTask.
 * Drawer clicks the base class does not handle either store this project as the app or server
 * default launch view or open one of the project's issue lists.
 */
package eu.torveren.client4jira;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import eu.torveren.client4jira.base.TabbedDetailActivity;
import eu.torveren.client4jira.fragments.ActivityStreamFragment;
import eu.torveren.client4jira.fragments.ComponentsFragment;
import eu.torveren.client4jira.fragments.FiltersListFragment;
import eu.torveren.client4jira.fragments.VersionsFragment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.lib.Refreshable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.UpdateProjectsTask;

/**
 * Project screen with local filters, components, versions and activity stream tabs; the project's
 * content is refreshed from the server when due.
 */
public class ProjectDetail extends TabbedDetailActivity implements Refreshable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs first, and projectId is read only after it.
        super.onCreate(savedInstanceState);
        // The project name is the title and its key the subtitle, if the row exists.
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI,
                projectId), SqlUtils.PROJECTION_ISSUE, null, null, null);
        // If no row is found, the title and subtitle stay as they were.
        if (c.moveToFirst()) {
            setTitle(c.getString(2));
            setSubtitle(c.getString(3));
        }
        // The cursor is closed whether or not a row was found.
        c.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // autoload the project content if it's been awhile
        if (AppUtils.isSyncDue(this, R.string.pk_refresh_project_content,
                R.string.pk_refresh_project_content_quiet_period, ProjectTable.CONTENT_URI,
                projectId)) {
            refresh();
        }
        return true;
    }

    @Override
    protected void setupTabs() {
        // Every tab gets the activity's extras (account_id, project_id); the filters tab lists the
        // project-local filters (FILTER_LIST_TYPE 0).
        Bundle b = getIntent().getExtras();
        // Each tab gets the same extras Bundle.
        addTab("filters", R.string.tab_filters, FiltersListFragment.class, b);
        addTab("components", R.string.components, ComponentsFragment.class, b);
        addTab("versions", R.string.tab_versions, VersionsFragment.class, b);
        addTab("activity_stream", R.string.tab_activity, ActivityStreamFragment.class, b);
    }

    /**
     * Only the filters tab has star buttons.
     */
    public void starClick(View v) {
        // The URI and the tag of the current tab go to the inherited toggleStar.
        toggleStar(v, FilterTable.CONTENT_URI, tabHost.getCurrentTabTag());
    }

    @Override
    public boolean refresh() {
        // The refresh runs asynchronously, and true is returned at once without waiting for the
        // result.
        new UpdateProjectsTask(this).execute(projectId);
        return true;
    }

    @Override
    protected void onDrawerReady() {
        addDefaultAppButton();
        addDrawerButton(R.id.m_server_default, R.string.m_default_view_server,
                R.drawable.ic_menu_goto);
    }

    @Override
    protected boolean handleDrawerClick(View v) {
        // Entries the base drawer handles stop here, and the switch below sees only the rest.
        boolean stop = super.handleDrawerClick(v);
        if (!stop) {
            stop = true;
            switch (v.getId()) {
                case R.id.m_app_default:
                    // Stored as the default for the whole app, with the "PROJECT" type and this
                    // account and project.
                    new LaunchViewStore(this).setDefaultAppLaunch("PROJECT", accountId, projectId);
                    break;
                case R.id.m_server_default:
                    // Stored as the default for this account's server only.
                    new LaunchViewStore(this).setDefaultAccountLaunch("PROJECT", accountId,
                            projectId);
                    break;
                case R.id.m_view_watched:
                    // Each list entry passes its own list mode number to openIssueList, together
                    // with the account and project. The other cases below differ only in that
                    // number.
                    AppUtils.openIssueList(this, 6, accountId, projectId);
                    break;
                case R.id.m_view_starred:
                    AppUtils.openIssueList(this, 2, accountId, projectId);
                    break;
                case R.id.m_view_changed:
                    AppUtils.openIssueList(this, 3, accountId, projectId);
                    break;
                case R.id.m_view_discussed:
                    AppUtils.openIssueList(this, 4, accountId, projectId);
                    break;
                case R.id.m_view_tracked:
                    AppUtils.openIssueList(this, 5, accountId, projectId);
                    break;
                default:
                    // Unknown ids return false, so the click is not treated as handled.
                    stop = false;
            }
        }
        return stop;
    }
}
