/*
 * Lists the links between the current issue and other issues. The loader picks link rows where the
 * issue is either the inward or the outward side, and an issue-link binder built with the issue id
 * fills each row. Tapping a row opens that link, and long presses use a link menu handler.
 */
package eu.torveren.client4jira.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.adapters.IssueLinkViewBinder;
import eu.torveren.client4jira.lib.adapters.LinkMenuHandler;
import eu.torveren.client4jira.lib.adapters.ContextMenuHandler;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;

public class LinkedIssuesListFragment extends IssueSectionListFragment {
   @Override
   public ContextMenuHandler createContextMenuListener() {
      return new LinkMenuHandler(this.getActivity());
   }

   @Override
   protected int getEmptyTextRes() {
      return R.string.no_data_issue_links;
   }

   @Override
   protected SimpleCursorAdapter createAdapter() {
      // Names pair with view ids by position, so only inward_issue, inward_label, inward_key and
      // inward_summary have a view at their index.
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.getActivity(), R.layout.list_item_linked_issues, null, new String[]{"inward_issue", "inward_label", "inward_key", "inward_summary", "outward_issue", "outward_label", "outward_key", "outward_summary"}, new int[]{android.R.id.text1, android.R.id.text2, R.id.issue_summary, R.id.issue_status}, 0);
      // The binder captures the issue id as it is when the adapter is created.
      IssueLinkViewBinder binder = new IssueLinkViewBinder(this.issueId);
      adapter.setViewBinder(binder);
      return adapter;
   }

   @Override
   protected int getLoaderId() {
      return 77;
   }

   @Override
   public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
      // The same id is bound to both placeholders, so issue 7 matches links with inward_issue 7 or
      // outward_issue 7. Rows sort by inward key, then by outward key.
      return new CursorLoader(this.getActivity(), ProviderView.ISSUE_LINKED_ISSUES.uri, null, "inward_issue=? OR outward_issue=?", SqlUtils.twoIdArgs(this.issueId, this.issueId), "inward_key, outward_key");
   }

   @Override
   public void onListItemClick(ListView listView, View view, int position, long id) {
      // The link is opened before the base class handles the click.
      AppUtils.openIssueLink(this.getActivity(), this.issueId, id);
      super.onListItemClick(listView, view, position, id);
   }
}
