/*
 * Opens the issue whose id is carried in the clicked view's tag.
 */
package eu.torveren.client4jira;

import android.view.View;

class TimeSheetIssueClickListener implements View.OnClickListener {

    final TimeSheet timeSheet;

    TimeSheetIssueClickListener(TimeSheet timeSheet) {
        this.timeSheet = timeSheet;
    }

    @Override
    public void onClick(View view) {
        final String tag = (String) view.getTag();
        // The tag must be IssueId followed by digits; for example, IssueId42 gives 42, and any
        // other form makes Long.valueOf throw NumberFormatException.
        long issueId = Long.valueOf(tag.replace("IssueId", ""));
        eu.torveren.client4jira.lib.AppUtils.openIssue(timeSheet, issueId);
    }
}
