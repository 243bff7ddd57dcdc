/*
 * Forwards any click in the comment-template dialog to the templates screen; which button or item
 * was clicked is not passed on.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;

class CommentTemplatesClickListener implements DialogInterface.OnClickListener {
	final CommentTemplates templates;
	
	CommentTemplatesClickListener(final CommentTemplates templates) {
		this.templates = templates;
	}
	
	@Override
	public void onClick( DialogInterface dialog, int which ) {
		templates.onTemplateDialogClick();
	}
}
