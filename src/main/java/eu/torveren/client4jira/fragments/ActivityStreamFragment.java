/*
 * Lists activity stream entries stored in the content provider for one account, optionally
 * narrowed to one project, and refreshes them from the server with a background task. onAttach
 * reads the account and project ids from the arguments. Both the automatic refresh check in
 * onActivityCreated and the loader query in onCreateLoader depend on those ids. Tapping an entry
 * opens the issue it is linked to.
 */
package eu.torveren.client4jira.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import eu.torveren.client4jira.IssueView;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.lib.Refreshable;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.adapters.CompositeViewBinder;
import eu.torveren.client4jira.lib.adapters.HtmlViewBinder;
import eu.torveren.client4jira.lib.adapters.TimeViewBinder;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.ActivityStreamEntryTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.ActivityStreamTask;

public class ActivityStreamFragment extends BaseListFragment implements Refreshable {
    /**
     * Both ids come from the fragment arguments in onAttach. A project id of 0 means no project
     * was given, which widens both the refresh check and the loader query to the whole account.
     */
    private Long projectId;
    private Long accountId;

    @Override
    protected SimpleCursorAdapter createAdapter() {
        // The adapter starts with no cursor. The user, updated, title and content columns map in
        // that order to the author, date, summary and content views.
        SimpleCursorAdapter listItems = new SimpleCursorAdapter(getActivity(),
                R.layout.list_item_activity_stream, null,
                new String[] {
                        "user", "updated",
                        "title",
                        "content"}, new int[] { R.id.author, R.id.date,
                        R.id.summary, R.id.content}, 0);

        // The composite binder gives the date view time formatting and the summary and content
        // views HTML rendering, all within one adapter.
        CompositeViewBinder binder = new CompositeViewBinder();
        binder.addBinder(new TimeViewBinder(getActivity(), R.id.date));
        binder.addBinder(new HtmlViewBinder(R.id.summary, R.id.content));
        listItems.setViewBinder(binder);
        return listItems;
    }

    @Override
    protected int getLoaderId() {
        return 90;
    }

    /** {@inheritDoc} */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Bundle.getLong yields 0 when the key is absent, so a missing account id makes the loader
        // list entries of every account.
        accountId = getArguments().getLong("account_id");
        projectId = getArguments().getLong("project_id", 0L);
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Refresh automatically depending on the activity stream refresh settings
        boolean inQuietPeriod = false;
        // When a project is set, the quiet period is checked against the project row, otherwise
        // against the account row. For example, project_id 7 is looked up as ProjectTable row 7.
        if (projectId > 0L) {
            inQuietPeriod = AppUtils.isActivityInQuietPeriod(
                    getActivity(), R.string.pk_refresh_activity_stream,
                    R.string.pk_refresh_activity_stream_quiet_period,
                    ProjectTable.CONTENT_URI, projectId);
        } else {
            inQuietPeriod = AppUtils.isActivityInQuietPeriod(
                    getActivity(), R.string.pk_refresh_activity_stream,
                    R.string.pk_refresh_activity_stream_quiet_period,
                    AccountTable.CONTENT_URI, accountId);
        }
        // A refresh is started only when isActivityInQuietPeriod returns false.
        if (!inQuietPeriod) {
            refresh();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        CursorLoader loader = null;

        // Account 3 with project 5 selects account_id=3 AND project_id=5. Account 3 with project 0
        // selects all of that account's entries. Account 0 selects every stored entry.
        if ((accountId != null) && (accountId > 0L)) {
            if ((projectId != null) && (projectId != 0L)) {
                loader = new CursorLoader(getActivity(), ActivityStreamEntryTable.CONTENT_URI,
                    null, "account_id=? AND project_id=?",
                        SqlUtils.twoIdArgs(accountId, projectId), null);
            } else {
                loader = new CursorLoader(getActivity(), ActivityStreamEntryTable.CONTENT_URI,
                        null, "account_id=?",
                        SqlUtils.idArgs(accountId), null);
            }
        } else {
             loader = new CursorLoader(getActivity(), ActivityStreamEntryTable.CONTENT_URI,
                     null,
                    null, null, null);
        }

        return loader;
    }

    /** {@inheritDoc} */
    @Override
    public boolean refresh() {
        // The task runs on the shared thread pool rather than the serial default executor, so it
        // can run alongside other AsyncTasks. The method reports true as soon as the task is
        // queued.
        ActivityStreamTask task = new ActivityStreamTask(getActivity(), accountId);
        task.setProjectId(projectId);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        long issueId = 0L;
        // The clicked row id is used to read back the entry's issue id. An entry with issue id 0,
        // or with no matching row, opens nothing.
        Cursor cursor = getActivity().getContentResolver().query(
                ContentUris.withAppendedId(ActivityStreamEntryTable.CONTENT_URI, id),
                new String[] {"issue_id"}, null, null, null);
        if (cursor.moveToFirst()) {
            issueId = cursor.getLong(0);
        }
        cursor.close();

        if (issueId > 0L) {
            Intent viewIssue = new Intent(getActivity(), IssueView.class);
            viewIssue.putExtra("id", issueId);
            startActivity(viewIssue);
        }
    }

}
