/*
 * Puts incoming text into the issue editor's comment field, finding the field by id on every call.
 */
package eu.torveren.client4jira;

import android.widget.EditText;

class IssueCommentSink implements TextSink {
	final IssueEdit editor;

	IssueCommentSink(final IssueEdit editor) {
		this.editor = editor;
	}

	@Override
	public void setText2( String text ) {
		EditText tv = (EditText) editor.findViewById( R.id.edit_issue_comment );
		tv.setText( text );
	}
}
