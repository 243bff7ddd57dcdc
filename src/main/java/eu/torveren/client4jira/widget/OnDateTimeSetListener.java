/*
 * Callback interface receiving a picked date and time, with the month as DatePicker reports it.
 */
package eu.torveren.client4jira.widget;

public interface OnDateTimeSetListener {
    void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
}
