/*
 * Shows queued comments with their issue key, creation time and body, and offers edit and delete
 * through a long-press context menu. Delete first looks up the comment's issue id and then asks
 * for confirmation. DeleteCommentListener carries both ids into the background delete once the
 * user confirms.
 */
package eu.torveren.client4jira.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.adapters.TimeViewBinder;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.ProviderView;

public class CommentsFragment extends BaseListFragment {
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The queued-comments view is read without a selection, so every pending comment is listed
        // whatever its issue.
        return new CursorLoader(getActivity(), ProviderView.ISSUE_COMMENTS_QUEUE.uri,
                null, null, null, null);
    }

    @Override
    protected SimpleCursorAdapter createAdapter() {
        SimpleCursorAdapter listItems = new SimpleCursorAdapter(getActivity(),
                R.layout.li_comments_unsent, null,
                new String[] {
                        "key", "created",
                        "body"}, new int[] { R.id.text3, android.R.id.text1,
                        R.id.text4}, 0);

        // The binder is set up for text1 only, where the created value is shown as a time.
        listItems.setViewBinder(new TimeViewBinder(getActivity(), android.R.id.text1));

        return listItems;
    }

    @Override
    protected int getEmptyTextRes() {
        return R.string.no_comments_in_q;
    }

    @Override
    protected int getLoaderId() {
        return 100;
    }

    /**
     * Maps a row view to its list position, then asks the adapter for that row's id.
     */
    public long getItemIdForView(View v) {
        int position = getListView().getPositionForView(v);
        return adapter.getItemId(position);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Multiple choice mode lets several comments be checked at once.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Inflate the menu so it can be displayed
        MenuInflater inflater = getActivity().getMenuInflater();
        // Both the edit and the delete items appear in the same context menu for every comment
        // row.
        inflater.inflate(R.menu.mc_edit, menu);
        inflater.inflate(R.menu.mc_delete, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean eventHandled = true;
        AdapterView.AdapterContextMenuInfo commentInfo =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.m_edit:
                AppUtils.editComment(getActivity(), commentInfo.id);
                break;

            case R.id.m_delete:
                final Activity activity = getActivity();
                Long issueId = null;
                // The comment row is looked up by the context menu's id to find its issue. The
                // finally block closes the cursor even if the column lookup throws.
                Cursor cursor = activity.getContentResolver().query(
                        ContentUris.withAppendedId(CommentTable.CONTENT_URI, commentInfo.id),
                        null, null, null, null);
                try {
                    if (cursor.moveToFirst()) {
                        issueId = cursor.getLong(cursor.getColumnIndex("issue_id"));
                    }
                } finally {
                    cursor.close();
                }
                // When the comment row no longer exists, no dialog is shown and the item is still
                // reported as handled.
                if (issueId != null) {
                    final long finalIssueId = issueId;
                    final AdapterView.AdapterContextMenuInfo info = commentInfo;

                    DialogInterface.OnClickListener listener = new DeleteCommentListener(
                            this, activity, info, finalIssueId);

                    // Have the user confirm the delete
                    AppUtils.confirmAction(activity,
                            R.string.ttl_confirm_delete_comment, listener);
                }
                break;
            default:
                // Items not handled here go to the base fragment, and its result is returned.
                eventHandled = super.onContextItemSelected(item);
        }
        return eventHandled;
    }
}
