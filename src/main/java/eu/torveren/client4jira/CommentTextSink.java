/*
 * Writes any text handed to this sink straight into the comment editor's text field.
 */
package eu.torveren.client4jira;

class CommentTextSink implements TextSink {
	final CommentEdit editor;
	
	CommentTextSink(final CommentEdit editor) {
		this.editor = editor;
	}
	
	@Override
	public void setText2(String text) {
		editor.commentText.setText( text );
	};
}
