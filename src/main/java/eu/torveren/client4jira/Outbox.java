/*
 * Shows the queued comments in a CommentsFragment. On send, it passes a choice code to sendOutbox,
 * taken either from SendOutboxDialog or from the remembered pk_send_choice and pk_send_selected
 * preferences.
 */
package eu.torveren.client4jira;

import android.content.ContentUris;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.fragments.CommentsFragment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.dialogs.SendOutboxDialog;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.task.EditCommentTask;

/**
 * Lists the queued comments and sends them and the unsent worklogs to the server.
 */
public class Outbox extends DrawerActivity {

	private CommentsFragment comments;

	@Override
	protected Integer getContentLayoutRes() {
		return R.layout.outbox;
	}

	@Override
	protected boolean usesDrawer() {
		return false;
	}

	@Override
	protected boolean homeAsUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.m_outbox);
		comments = (CommentsFragment) getSupportFragmentManager().findFragmentById(R.id.outbox_comments);
		// After recreation the fragment manager already holds the fragment, so a new one is added
		// only on first start.
		if (comments == null) {
			comments = new CommentsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.outbox_comments, comments).commit();
		}
	}

	/**
	 * Send button: asks what to send unless the remembered choice is to be used.
	 */
	public void send(View button) {
		if (AppUtils.getBooleanPreference(this, R.string.pk_confirm_what_to_send_outbox, true)) {
			new SendOutboxDialog().show(getSupportFragmentManager(), "SendOutboxDialog");
		} else {
			// With nothing remembered, the defaults send all content rather than only the
			// selection.
			sendOutbox(AppUtils.getIntPreference(this, "pk_send_choice", 0),
					AppUtils.getBooleanPreferenceByKey(this, "pk_send_selected", false));
		}
	}

	/**
	 * @param sendChoice 0 all, 1 comments, 2 worklogs
	 * @param selectedOnly only the comments checked in the list
	 */
	public void sendOutbox(int sendChoice, boolean selectedOnly) {
		// Choice 0 passes both checks and sends comments and worklogs, 1 sends comments only, and
		// 2 sends worklogs only.
		if (sendChoice != 2) {
			if (selectedOnly) {
				// Each checked comment is read back for its body and issue, then sent by its own
				// EditCommentTask; a row that no longer exists is skipped.
				for (long commentId : comments.getListView().getCheckedItemIds()) {
					Cursor c = getContentResolver().query(ContentUris.withAppendedId(CommentTable.CONTENT_URI, commentId),
							new String[] { "body", "issue_id" }, null, null, null);
					if (c.moveToFirst()) {
						new EditCommentTask(this, c.getString(0), commentId, 1).execute(c.getLong(1));
					}
					c.close();
				}
			} else {
				AppUtils.syncAllQueuedComments(this);
			}
		}
		if (sendChoice != 1) {
			AppUtils.syncAllWorklogs(this);
		}
	}
}
