package eu.torveren.client4jira;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.view.CommentEditView;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.task.EditCommentTask;

/**
 * Writes a new comment or a reply ("OPER" 0) or edits the comment "COMMENT_ID" ("OPER" 1) on the
 * issue "id", starting from the text "COMMENT". The text is kept as a queued comment row until it
 * has been sent, so an unsent comment stays in the outbox.
 */
public class CommentEdit extends DrawerActivity {

	CommentEditView commentText;
	private long issueId;
	private long commentId;

	@Override
	protected Integer getContentLayoutRes() {
		return R.layout.comment_edit;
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
		// The issue comes from "id"; it is 0 when the extra is missing.
		issueId = getIntent().getLongExtra("id", 0L);
		if (getIntent().getIntExtra("OPER", 0) == 1) {
			commentId = getIntent().getLongExtra("COMMENT_ID", 0L);
		}
		if (savedInstanceState != null) {
			// Read after the intent, so a new comment already saved before a restart keeps its row
			// id.
			commentId = savedInstanceState.getLong("COMMENT_ID");
		}
		commentText = (CommentEditView) findViewById(R.id.comment_edit_text);
		if (savedInstanceState == null) {
			// The "COMMENT" start text is applied only on first creation.
			commentText.setText(getIntent().getStringExtra("COMMENT"));
		}

		// Set after the restore, so a new comment that was already saved gets the edit title.
		setTitle(commentId > 0 ? R.string.ttl_edit_comment : R.string.comment);
		Cursor c = getContentResolver().query(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId),
				new String[] { "account_id", "key" }, null, null, null);
		// The issue row supplies the account for user suggestions and the key for the subtitle;
		// without the row both are left out.
		if (c.moveToFirst()) {
			commentText.setUserSuggestions(this, c.getLong(0));
			setSubtitle(c.getString(1));
		}
		c.close();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The queued row written by an earlier save is updated instead of added again.
		outState.putLong("COMMENT_ID", commentId);
	}

	public void onSelectCommentTemplate(View button) {
		AppUtils.showCommentTemplates(this, new CommentTextSink(this));
	}

	/**
	 * Save button: stores the comment, then sends it now, after asking about the network, or leaves
	 * it queued when there is no network.
	 */
	public void save(View button) {
		String body = commentText.getText().toString();
		// Whitespace-only text is refused; any other text is stored as typed.
		if (body.trim().isEmpty()) {
			showErrorMessageResource(R.string.err_comment_empty);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("body", body);
		values.put("updated", System.currentTimeMillis());
		if (commentId > 0) {
			getContentResolver().update(ContentUris.withAppendedId(CommentTable.CONTENT_URI, commentId), values, null, null);
		} else {
			values.put("issue_id", issueId);
			values.put("created", System.currentTimeMillis());
			// Queued 1 with jira_id 0 marks a comment that has not reached the server yet.
			values.put("queued", 1);
			values.put("jira_id", 0);
			commentId = ContentUris.parseId(getContentResolver().insert(CommentTable.CONTENT_URI, values));
		}
		// The row is written before this check, so every branch leaves the comment saved: 0 asks
		// first, 1 sends now, and anything else closes with the comment queued.
		switch (AppUtils.checkNetworkAndNotify(this)) {
			case 0:
				AppUtils.showNetworkAccessDialog(this, new CommentEditListener(this),
						new Integer[] { R.string.send_now, android.R.string.cancel });
				break;
			case 1:
				onLoadingStarted();
				break;
			default:
				finish();
		}
	}

	/**
	 * Sending was chosen.
	 */
	final void onLoadingStarted() {
		// Sends the text now in the view, for the row that was just saved.
		new EditCommentTask(this, commentText.getText().toString(), commentId, 1).execute(issueId);
	}

	final void onLoadingFinished() {
		finish();
	}

	/**
	 * The comment reached the server.
	 */
	@Override
	public void onTaskSucceeded() {
		super.onTaskSucceeded();
		finish();
	}
}
