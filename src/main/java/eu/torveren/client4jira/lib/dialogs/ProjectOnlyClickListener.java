/*
 * Forwards a click on the project-only checkbox to IssueLinkDialog.switchProjectOnly, which flips
 * the search scope.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.view.View;

class ProjectOnlyClickListener implements View.OnClickListener {
	final IssueLinkDialog owner;

	ProjectOnlyClickListener(IssueLinkDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.switchProjectOnly();
	}
}
