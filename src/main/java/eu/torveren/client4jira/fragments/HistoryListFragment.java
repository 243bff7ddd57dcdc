/*
 * Shows the change history of the current issue, one row per history entry, loaded by issue id
 * from the history table. Only the creation time passes through a formatting binder; the other
 * columns use the adapter's default binding.
 */
package eu.torveren.client4jira.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.adapters.TimeViewBinder;
import eu.torveren.client4jira.provider.HistoryTable;
import eu.torveren.client4jira.provider.SqlUtils;

public class HistoryListFragment extends IssueSectionListFragment {
   @Override
   protected int getEmptyTextRes() {
      return R.string.no_data_history;
   }

   @Override
   protected SimpleCursorAdapter createAdapter() {
      // Columns and view ids pair by position: created, user, field, value_from and value_to.
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.getActivity(), R.layout.li_issue_history, null, new String[]{"created", "user", "field", "value_from", "value_to"}, new int[]{R.id.issue_history_created, R.id.issue_history_user, R.id.issue_history_field, R.id.issue_history_from_value, R.id.issue_history_to_value}, 0);
      adapter.setViewBinder(new TimeViewBinder(this.getActivity(), R.id.issue_history_created));
      return adapter;
   }

   @Override
   protected int getLoaderId() {
      return 86;
   }

   @Override
   public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
      // No sort order is given, so rows come in whatever order the provider returns.
      return new CursorLoader(this.getActivity(), HistoryTable.CONTENT_URI, null, "issue_id=?", SqlUtils.idArgs(this.issueId), null);
   }
}
