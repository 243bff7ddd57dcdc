/*
 * Shows one issue in its own screen by hosting an IssueViewFragment and loading the issue's row
 * through a cursor loader. onCreate adds the fragment with the issue, account and project ids, and
 * it looks up the last two from the issue table when they are missing. bindIssue copies title,
 * header, key, browse link, account, project, star and watch state from the loaded row into
 * fields. Menu items, refresh and index notices are passed on to the fragment, which is looked up
 * again after recreation. Star, tracking and history buttons act on the issue id from the intent.
 */
package eu.torveren.client4jira;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.IndexListener;
import eu.torveren.client4jira.base.TaskCallback;
import eu.torveren.client4jira.fragments.IssueViewFragment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraSyncer;
import eu.torveren.client4jira.lib.Refreshable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProviderView;

public class IssueView extends DrawerActivity implements LoaderManager.LoaderCallbacks, IndexListener, TaskCallback, Refreshable {

    /**
     * issueId comes from the intent's "id" extra; jiraId is read from the loaded row.
     */
    private long issueId, jiraId;
    /**
     * Copies of the row's star and watching columns; issueStarClick treats 1 as starred and any
     * other value as not starred.
     */
    private short starred = 0;
    private short watching = 0;
    private String issueName, issueKey,  issueUrl;
    private IssueViewFragment detailFragment;

    @Override
    protected boolean hasRefresh() {
        return false;
    }

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    protected boolean homeAsUp() {
        return true;
    }

    @Override
    protected Integer getContentLayoutRes() {
        return R.layout.issue_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        issueId = getIntent().getLongExtra("id", 0L);
        JiraLog.debug("Issue ID in IssueViewActivity: ", issueId);

        // On recreation the framework restores the fragment, so a second one is not added;
        // detailFragment then stays null until handleMenuItem or refresh looks it up.
        if (savedInstanceState == null) {
            detailFragment = new IssueViewFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("id", issueId);

            // Both ids are read from the issue row when either is 0; if the row is missing they
            // keep their values.
            if (accountId == 0L || projectId == 0L) {
                // Look up account and project of the issue
                final Uri getTrackableUri = ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId);
                final Cursor cursor = getContentResolver().query(getTrackableUri, new String[] {"account_id", "project_id"}, null, null, null);
                if (cursor.moveToFirst()) {
                    accountId = cursor.getLong(0);
                    projectId = cursor.getLong(1);
                }
                cursor.close();
            }

            arguments.putLong("account_id", accountId);
            arguments.putLong("project_id", projectId);

            detailFragment.setArguments(arguments);

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.issue_detail_frame, detailFragment);
            transaction.commit();
        }

        // The loader starts on every creation, also after recreation, so bindIssue runs again with
        // fresh data.
        getLoaderManager().initLoader(71, null, this);
    }

    @Override
    protected boolean handleMenuItem(int menuId) {
        if (detailFragment == null) {
            // The first fragment in the support manager is taken as the detail fragment.
            detailFragment = (IssueViewFragment)getSupportFragmentManager().getFragments().get(0);
            JiraLog.debug("Got fragment");
        }
        if (detailFragment != null && detailFragment.handleMenuItem(menuId)) {
            return true;
        } else {
            return super.handleMenuItem(menuId);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Query the issues content provider
        final CursorLoader loader = new CursorLoader(this, ContentUris.withAppendedId(ProviderView.ISSUE.uri, issueId), null, null, null, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw callback types make this cast necessary before binding.
        bindIssue(loader, (Cursor)data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    public void bindIssue(Loader<Cursor> loader, Cursor data) {
        // An empty cursor leaves the title and all fields unchanged.
        if (data.moveToFirst()) { // We're loading just one row, but whatever
            setTitle(data.getString(data.getColumnIndex("key")));

            AppUtils.fillIssueHeader(this, data, true, true, false);

            String issueStrParts = data.getString(data.getColumnIndex("url"));
            issueName = data.getString(data.getColumnIndex("name"));
            issueKey = data.getString(data.getColumnIndex("key"));
            jiraId = data.getLong(data.getColumnIndex("jira_id"));
            Uri uri = Uri.parse(issueStrParts);
            issueUrl = uri.getScheme() + "://" + uri.getAuthority() + "/browse/" + issueKey;

            accountId = data.getLong(data.getColumnIndex("account_id"));
            projectId = data.getLong(data.getColumnIndex("project_id"));
            watching = data.getShort(data.getColumnIndex("watching"));
            starred = data.getShort(data.getColumnIndex("star"));
        }
    }

    public void issueStarClick(View view) {
        // The new state is the opposite of the value last bound; the provider write then reloads
        // the row through the loader.
        boolean newStarred = !(this.starred == 1);
        AppUtils.setStarred(this, ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId), newStarred);
    }

    @Override
    protected boolean hasReloadIssue() {
        return true;
    }

    @Override
    public boolean refresh() {
        // After recreation detailFragment is taken from the restored fragment in the detail frame.
        if (detailFragment == null) {
            detailFragment = (IssueViewFragment)getSupportFragmentManager().findFragmentById(R.id.issue_detail_frame);
        }
        return detailFragment != null && detailFragment.refresh();
    }

    @Override
    protected boolean hasViewMenu() {
        return false;
    }

    @Override
    public void notifyIndex(int index) {
        // Indexes are dropped while no fragment is known, until handleMenuItem or refresh looks it
        // up.
        if (detailFragment != null) {
            detailFragment.notifyIndex(index);
        }
    }

    public void showParent(View view) {
        final long parentId = (Long)view.getTag();
        AppUtils.openIssue(view.getContext(), parentId);
    }

    public void stopTracking(View view) {
        // Opens the tracking screen for this issue.
        Intent intent = new Intent(this, TrackIssue.class);
        intent.putExtra("id", issueId);
        startActivity(intent);
    }

    public void fetchIssueHistory(View view) {
        final JiraSyncer syncer = new JiraSyncer();
        syncer.fetchIssueHistory(this, issueId);
    }

    public void expandComment(View view) {
        AppUtils.setMaxLinesCompat((TextView)view, 10);
    }

    public void expandHistory(View view) {
        AppUtils.setMaxLinesCompat((TextView)view, 3);
    }
}
