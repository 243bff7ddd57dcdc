/*
 * Lists the subtasks of the current issue. The loader selects issues whose parent_id is the issue
 * id, sorted by key, and the adapter shows key, status, assignee and name in four text views.
 * After each load the row count is reported to the hosting activity if it implements
 * IndexListener. Tapping a row opens that subtask.
 */
package eu.torveren.client4jira.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.IndexListener;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.IssueField;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;

public class SubtasksListFragment extends IssueSectionListFragment {
   @Override
   protected int getEmptyTextRes() {
      return R.string.no_data_subtasks;
   }

   @Override
   protected SimpleCursorAdapter createAdapter() {
      // The status and assignee column names come from IssueField's lower-case names; all four
      // columns pair with text1 to text4 by position.
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.getActivity(), R.layout.li_4fields_activated, null, new String[]{"key", IssueField.STATUS.toLowerName(), IssueField.ASSIGNEE.toLowerName(), "name"}, new int[]{android.R.id.text1, android.R.id.text2, R.id.text3, R.id.text4}, 0);
      return adapter;
   }

   @Override
   protected int getLoaderId() {
      return 82;
   }

   @Override
   public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
      return new CursorLoader(this.getActivity(), ProviderView.ISSUE.uri, null, "parent_id=?", SqlUtils.idArgs(this.issueId), "key");
   }

   @Override
   public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
      // The base handling runs before the count is reported.
      super.onCursorLoaded(loader, cursor);
      FragmentActivity activity = this.getActivity();
      JiraLog.debug("Activity ", activity);
      // instanceof is false for null, and an activity that does not implement IndexListener is not
      // told the count.
      if (activity != null && activity instanceof IndexListener) {
         ((IndexListener) activity).notifyIndex(cursor.getCount());
      }

   }

   @Override
   public void onListItemClick(ListView listView, View view, int position, long id) {
      // The row id from the issue view is passed as the issue to open, before the base click
      // handling runs.
      AppUtils.openIssue(this.getActivity(), id);
      super.onListItemClick(listView, view, position, id);
   }
}
