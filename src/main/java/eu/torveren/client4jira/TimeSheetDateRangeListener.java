/*
 * Stores the position picked in the date range spinner and then applies that range to the time
 * sheet straight away.
 */
package eu.torveren.client4jira;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

class TimeSheetDateRangeListener implements AdapterView.OnItemSelectedListener {

    final TimeSheet timeSheet;

    TimeSheetDateRangeListener(TimeSheet timeSheet) {
        this.timeSheet = timeSheet;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        SharedPreferences sp = timeSheet.getSharedPreferences();
        // The raw list position is what gets saved, so reordering the spinner entries would change
        // what a saved value selects.
        sp.edit().putInt("pk_timesheet_date_range_selection", pos).apply();
        timeSheet.setDateRange(pos);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Nothing.
    }
}
