/*
 * Lists the attachments of one issue inside the issue screen. A cursor loader reads the
 * attachments view for the issue id found in the fragment arguments. A SimpleCursorAdapter with a
 * chain of view binders turns each row into a list item. The base class gets the empty-list text
 * and loader id through the overridden hooks. Tapping a row opens that attachment, and long
 * presses are handled by an attachment menu handler.
 */
package eu.torveren.client4jira.fragments;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.adapters.AttachmentMenuHandler;
import eu.torveren.client4jira.lib.adapters.CompositeViewBinder;
import eu.torveren.client4jira.lib.adapters.ContextMenuHandler;
import eu.torveren.client4jira.lib.adapters.FileSizeViewBinder;
import eu.torveren.client4jira.lib.adapters.ImageViewBinder;
import eu.torveren.client4jira.lib.adapters.NotDownloadedHighlighter;
import eu.torveren.client4jira.lib.adapters.TimeViewBinder;
import eu.torveren.client4jira.provider.ProviderView;

public class AttachmentsListFragment extends IssueSectionListFragment {
   @Override
   protected int getEmptyTextRes() {
      return R.string.no_data_attachments;
   }

   @Override
   protected SimpleCursorAdapter createAdapter() {
      // SimpleCursorAdapter pairs column names and view ids by position: filename, size, created,
      // display_name and local_file go to the filename, size, created, author and image views in
      // that order.
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(this.getActivity(), R.layout.list_item_attachment, null, new String[]{"filename", "size", "created", "display_name", "local_file", "downloaded", "mime_type"}, new int[]{R.id.attachment_filename, R.id.attachment_size, R.id.attachment_created, R.id.attachment_author, R.id.attachment_image}, 0);
      CompositeViewBinder binder = new CompositeViewBinder();
      // Each binder is given one view id: time formatting for the date, size formatting for the
      // size, the image view, and the not-downloaded highlight on the filename. addBinder returns
      // the composite, which is what lets the calls be chained.
      binder.addBinder(new TimeViewBinder(this.getActivity(), R.id.attachment_created)).addBinder(new FileSizeViewBinder(this.getActivity(), R.id.attachment_size)).addBinder(new ImageViewBinder(R.id.attachment_image)).addBinder(new NotDownloadedHighlighter(this.getActivity(), R.id.attachment_filename));
      adapter.setViewBinder(binder);
      return adapter;
   }

   @Override
   protected int getLoaderId() {
      // LoaderManager keys loaders by id, so this value must not collide with another loader
      // started by the same manager.
      return 78;
   }

   @Override
   public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
      // The issue id comes from the fragment arguments rather than the inherited issue field;
      // getLong yields 0 when the key is absent.
      long issueId = this.getArguments().getLong("id");
      // The issue id is appended to the view's URI, so issue 42 gives the base URI ending in /42.
      // The null projection, selection and sort take every column in the provider's own order.
      return new CursorLoader(this.getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE_ATTACHMENTS.uri, issueId), null, null, null, null);
   }

   @Override
   public void onListItemClick(ListView listView, View view, int position, long id) {
      // The id here is the tapped row's id, which a cursor adapter takes from the _id column.
      AppUtils.openAttachment(this.getActivity(), id);
   }

   @Override
   public ContextMenuHandler createContextMenuListener() {
      return new AttachmentMenuHandler(this.getActivity());
   }
}
