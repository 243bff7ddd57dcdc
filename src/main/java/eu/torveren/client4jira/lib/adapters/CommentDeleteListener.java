/*
 * Deletes a comment when the user answers the confirmation dialog built by CommentMenuHandler,
 * using the handler's activity and selectedId plus the comment id captured when the dialog was
 * created.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.DialogInterface;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.task.DeleteCommentTask;

class CommentDeleteListener implements
		DialogInterface.OnClickListener {

	final CommentMenuHandler owner;
	final Long commentId;
	
	CommentDeleteListener(CommentMenuHandler owner, Long commentId) {
		this.owner = owner;
		this.commentId = commentId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The neutral case has no break, so it turns off the confirmation preference and then
		// falls into the delete. Any other button, such as negative, matches no case and deletes
		// nothing.
		switch (which) {
		case DialogInterface.BUTTON_NEUTRAL:
			AppUtils.setBooleanPreference(
					owner.activity,
					R.string.pk_confirm_comment_delete, false);
		case DialogInterface.BUTTON_POSITIVE:
			new DeleteCommentTask(owner.activity, owner.selectedId)
					.execute(commentId);
			break;
		}

	}

}
