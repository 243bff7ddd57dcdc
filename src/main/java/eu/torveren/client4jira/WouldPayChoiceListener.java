/*
 * Remembers the index of the last clicked choice in the would-pay dialog, starting at 0, for the
 * confirming listener to read.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;

class WouldPayChoiceListener implements android.content.DialogInterface.OnClickListener {
	final IssueList issueList;
	int selectedIndex;
	
	WouldPayChoiceListener( final IssueList issueList ) {
		this.issueList = issueList;
		selectedIndex = 0;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		selectedIndex = which;
	}
}
