/*
 * Handles the three entries of the comment context menu: reply, edit and delete. Reply and edit
 * read the comment row at selectedId through the content resolver and open CommentEdit with the
 * text, the "id" extra and an OPER extra. Delete runs DeleteCommentTask either at once or through
 * CommentDeleteListener when a confirmation dialog is shown. The activity and selectedId fields
 * come from ContextMenuHandler, so selectedId must be set before an item is handled.
 */
package eu.torveren.client4jira.lib.adapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;

import eu.torveren.client4jira.CommentEdit;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.DateFormats;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.task.DeleteCommentTask;

public class CommentMenuHandler extends ContextMenuHandler {

	public CommentMenuHandler(Activity owner) {
		super(owner);
	}

	@Override
	protected int getTitleRes() {
		return R.string.comment;
	}

	@Override
	protected int[] getMenuResIds() {
		return new int[] { R.menu.mc_reply, R.menu.mc_edit_comment,
				R.menu.mc_delete_comment };
	}

	@Override
	protected boolean onMenuItemSelected(Context context, MenuItem item,
			Long itemIndex) {
		// Stays false for any item id not matched below, so the caller can treat the click as
		// unhandled.
		boolean managed = false;

		// Built once for both the reply and edit branches; the delete branch ignores it.
		final Intent intent = new Intent(activity, CommentEdit.class);
		intent.putExtra("id", itemIndex);

		switch (item.getItemId()) {
		case R.id.m_reply:
			Cursor q = activity
					.getContentResolver()
					.query(ContentUris.withAppendedId(
							CommentTable.CONTENT_URI, selectedId), null, null,
							null, null);
			StringBuilder comment = new StringBuilder();
			// Remains 0 when the query returns no row, so a missing comment still opens the
			// editor, with an empty quote.
			int queued = 0;
			if (q.moveToFirst()) {
				queued = q.getInt(q.getColumnIndex("queued"));
				if (queued == 0) {
					// The quote is a header line, a "---" separator, the old body and a closing
					// separator, joined with CRLF. For example, user "ann" gives "[~ann]
					// <date>\r\n---\r\n<body>\r\n---\r\n".
					comment.append("[~")
							.append(q.getString(q
									.getColumnIndex("update_username")))
							.append("] ")
							.append(DateFormats.DATE_MINUTE_FORMAT.format(q.getLong(q
									.getColumnIndex("updated"))))
							.append("\r\n").append("---").append("\r\n");
					comment.append(q.getString(q.getColumnIndex("body")))
							.append("\r\n---\r\n");
				}
			}
			// Closed before any branch leaves, so both the toast path and the editor path release
			// the cursor.
			q.close();

			// A row with queued set to 1 is refused with a toast, and the editor is not opened.
			if (queued == 1) {
				AppUtils.showToastOnMain(
						context,
						R.string.err_cannot_reply_to_unsent_comment,
						(String) null);
				managed = true;
				break;
			}

			intent.putExtra("COMMENT", comment.toString());
			// OPER 0 marks the reply path and OPER 1 the edit path, so CommentEdit gets the same
			// "COMMENT" extra in both cases.
			intent.putExtra("OPER", 0);
			activity.startActivity(intent);
			managed = true;
			break;

		case R.id.mc_edit_comment:
			final Cursor c = activity
					.getContentResolver()
					.query(ContentUris.withAppendedId(
							CommentTable.CONTENT_URI, selectedId), null, null,
							null, null);
			// Defaults to an empty body when no row matches selectedId.
			String body = "";
			if (c.moveToFirst()) {
				body = c.getString(c.getColumnIndex("body"));
			}

			c.close();
			intent.putExtra("COMMENT", body);
			intent.putExtra("OPER", 1);
			// Only the edit path passes COMMENT_ID, which names the comment being changed.
			intent.putExtra("COMMENT_ID", selectedId);
			activity.startActivity(intent);
			managed = true;
			break;

		case R.id.mc_delete_comment:
			// A true result means confirmation is off, so the task runs here. Otherwise the
			// dialog's buttons are handled by CommentDeleteListener, which gets itemIndex as the
			// comment id.
			if (AppUtils
					.confirmWithOptions(
							activity,
							R.string.pk_confirm_comment_delete,
							R.string.ttl_confirm_delete_comment,
							null,
							null,
							new CommentDeleteListener(this, itemIndex))) {
				// already in a preference
				new DeleteCommentTask(activity, selectedId)
						.execute(itemIndex);
			}
			// Counted as handled even when a dialog is still open, because the outcome is left to
			// the listener.
			managed = true;
			break;
		}
		return managed;
	}

}
