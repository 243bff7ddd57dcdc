/*
 * Saves the checked grouping radio button as an index, 0 for issues, 1 for date and 2 for user,
 * then refreshes the time sheet.
 */
package eu.torveren.client4jira;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

class TimeSheetGroupByListener implements RadioGroup.OnCheckedChangeListener {

    final TimeSheet timeSheet;

    TimeSheetGroupByListener(TimeSheet timeSheet) {
        this.timeSheet = timeSheet;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences.Editor editor = timeSheet.getSharedPreferences().edit();
        // An id not listed below writes nothing, but the commit and the refresh still run.
        switch (checkedId) {
            case R.id.timesheet_group_by_issues:
                editor.putInt("pk_timesheet_group_by_selection", 0);
                break;
            case R.id.timesheet_group_by_date:
                editor.putInt("pk_timesheet_group_by_selection", 1);
                break;
            case R.id.timesheet_group_by_user:
                editor.putInt("pk_timesheet_group_by_selection", 2);
                break;
        }
        // commit writes synchronously, so the new index is on disk before refresh runs.
        editor.commit();
        timeSheet.refresh();
    }
}
