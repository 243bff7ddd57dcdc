/*
 * Lists the watchers of the issue whose id is issueId, using the list behaviour of
 * IssueSectionListFragment. A CursorLoader queries the issue-watchers view with the issue id
 * appended to its URI, sorted by display_name. Each row shows only that name, and
 * WatcherMenuHandler handles the context menu.
 */
package eu.torveren.client4jira.fragments;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.adapters.ContextMenuHandler;
import eu.torveren.client4jira.lib.adapters.WatcherMenuHandler;
import eu.torveren.client4jira.provider.ProviderView;

/**
 * Lists the watchers of the issue whose id is issueId, sorted by display_name.
 */
public class WatchersFragment extends IssueSectionListFragment {

	
	@Override
	protected int getEmptyTextRes() {
		return R.string.no_data_issue_watchers; 
	}
	
	@Override
	protected SimpleCursorAdapter createAdapter() {
		
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, 
				null, new String[] { "display_name" }, new int[] { android.R.id.text1 }, 0);

		return adapter;
	}
	
	@Override
	protected int getLoaderId() {
		// The loader id 79 identifies this list's loader to the loader manager.
		return 79;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The issue id is appended to the view URI instead of being passed as a selection, and
		// null projection and selection return every column.
		return new CursorLoader(getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE_WATCHERS.uri,
							issueId), null, null, null, "display_name");
	 }
	
	public ContextMenuHandler createContextMenuListener() {
		return new WatcherMenuHandler(getActivity()); 
	}

}
