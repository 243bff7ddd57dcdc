/*
 * Stores the state of the my-issues toggle and refreshes the time sheet. apply writes the value in
 * the background, so the handler returns without waiting for the disk.
 */
package eu.torveren.client4jira;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class TimeSheetMyIssuesListener implements CompoundButton.OnCheckedChangeListener {

    final TimeSheet timeSheet;

    TimeSheetMyIssuesListener(TimeSheet timeSheet) {
        this.timeSheet = timeSheet;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        SharedPreferences sp = timeSheet.getSharedPreferences();
        sp.edit().putBoolean("pk_timesheet_my_issues_selection", isChecked).apply();
        timeSheet.refresh();
    }
}
