/*
 * Relays the start and the end of a load to the comment editor, so the editor can update its
 * screen for each state.
 */
package eu.torveren.client4jira;

import eu.torveren.client4jira.lib.LoadListener;

class CommentEditListener implements LoadListener {
	final CommentEdit editor;
	
	CommentEditListener(final CommentEdit editor) {
		this.editor = editor;
	}
	
	@Override
	public void onLoadStarted() {
		editor.onLoadingStarted();
	}

	@Override
	public void onLoadFinished() {
		editor.onLoadingFinished();
	}

	@Override
	public void onLoadFailed() {
	}
}
