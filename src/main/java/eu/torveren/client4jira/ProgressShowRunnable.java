/*
 * Shows the issue editor's progress panel with a message that depends on whether the issue is
 * being created or updated.
 */
package eu.torveren.client4jira;

import android.view.View;
import android.widget.TextView;

class ProgressShowRunnable implements Runnable {
	final IssueEdit editor;
	final View view;
	ProgressShowRunnable(final IssueEdit editor, final View view) {
		this.editor = editor;
		this.view = view;
	}
	@Override
	public void run() {
		TextView progressText = (TextView) view.findViewById(R.id.edit_issue_progress_msg);
		progressText.setText(editor.createMode ? R.string.msg_creating_issue
				: R.string.msg_updating_issue);
		view.setVisibility(View.VISIBLE);
		// Requests a redraw of the panel that has just been made visible.
		view.invalidate();
	}
}
