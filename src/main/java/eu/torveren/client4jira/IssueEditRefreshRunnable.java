/*
 * When run, asks the issue editor to submit the issue.
 */
package eu.torveren.client4jira;

class IssueEditRefreshRunnable implements Runnable {
	final IssueEdit editor;

	IssueEditRefreshRunnable(final IssueEdit editor) {
		this.editor = editor;
	}

	@Override
	public void run() {
		editor.submitIssue();
	}
}
