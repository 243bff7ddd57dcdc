/*
 * Lists the work logged on one issue on top of IssueSectionListFragment. The loader selects
 * worklog rows whose issue_id equals issueId. The adapter maps started, display_name, time_spent
 * and comment into list_item_worklog, a TimeViewBinder formats the started time, and
 * WorklogMenuHandler handles the context menu.
 */
package eu.torveren.client4jira.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.adapters.ContextMenuHandler;
import eu.torveren.client4jira.lib.adapters.TimeViewBinder;
import eu.torveren.client4jira.lib.adapters.WorklogMenuHandler;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;

public class WorklogFragment extends IssueSectionListFragment
{
    @Override
    protected int getEmptyTextRes() {
        return R.string.no_data_issue_worklog;
    }

    public ContextMenuHandler createContextMenuListener() {
        return new WorklogMenuHandler( this.getActivity() );
    }

	@Override
	protected SimpleCursorAdapter createAdapter()
	{
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.list_item_worklog,
				null,
				new String[] {"started", "display_name", "time_spent", "comment"},
				new int[] {R.id.created, android.R.id.text1, android.R.id.text2, R.id.comment },
				0);

        // The binder is created with R.id.created, the view that receives the "started" column, so
        // that the time is formatted there.
        adapter.setViewBinder(new TimeViewBinder(this.getActivity(), R.id.created));

		return adapter;
	}

    @Override
	protected int getLoaderId()
	{
		// The loader id 80 identifies this list's loader to the loader manager.
		return 80;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle)
	{
		// The issue is selected through a bound "issue_id=?" argument, with no sort order, so rows
		// arrive in the order the provider returns them.
		return new CursorLoader(
				getActivity(),
                ProviderView.ISSUE_WORKLOG.uri,
				null,
                "issue_id=?",
				SqlUtils.idArgs(issueId),
				null);
	}
}
