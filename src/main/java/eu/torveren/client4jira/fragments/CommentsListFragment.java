/*
 * Shows the comments of the current issue, oldest first, in an alternating-row list. The loader
 * queries the comment table by the inherited issue id. The adapter formats the date and marks rows
 * through the queued highlighter, and long presses are handled by a comment menu handler.
 */
package eu.torveren.client4jira.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.adapters.AlternatingRowAdapter;
import eu.torveren.client4jira.lib.adapters.CommentMenuHandler;
import eu.torveren.client4jira.lib.adapters.CompositeViewBinder;
import eu.torveren.client4jira.lib.adapters.ContextMenuHandler;
import eu.torveren.client4jira.lib.adapters.QueuedHighlighter;
import eu.torveren.client4jira.lib.adapters.TimeViewBinder;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.SqlUtils;

public class CommentsListFragment extends IssueSectionListFragment {
   @Override
   public ContextMenuHandler createContextMenuListener() {
      return new CommentMenuHandler(this.getActivity());
   }

   @Override
   protected int getEmptyTextRes() {
      return R.string.no_data_issue_comments;
   }

   @Override
   protected SimpleCursorAdapter createAdapter() {
      // Column names pair with view ids by position: author, created and body fill the author,
      // date and body views.
      SimpleCursorAdapter adapter = new AlternatingRowAdapter(this.getActivity(), R.layout.list_item_comment, null, new String[]{"author", "created", "body"}, new int[]{R.id.cmt_author, R.id.cmt_date, R.id.cmt_body}, 0);
      CompositeViewBinder binder = new CompositeViewBinder();
      binder.addBinder(new TimeViewBinder(this.getActivity(), R.id.cmt_date));
      // The queued highlighter is given all three views of a row, not just one.
      binder.addBinder(new QueuedHighlighter(this.getActivity(), R.id.cmt_author, R.id.cmt_date, R.id.cmt_body));
      adapter.setViewBinder(binder);
      return adapter;
   }

   @Override
   protected int getLoaderId() {
      return 72;
   }

   @Override
   public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
      // No loader is returned while the issue id is unset. Otherwise it loads comments whose
      // issue_id equals that id, sorted by created in ascending order because no direction is
      // given.
      CursorLoader loader;
      if (this.issueId != null) {
         loader = new CursorLoader(this.getActivity(), CommentTable.CONTENT_URI, null, "issue_id=?", SqlUtils.idArgs(this.issueId.longValue()), "created");
      } else {
         loader = null;
      }

      return loader;
   }
}
