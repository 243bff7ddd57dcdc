/*
 * Base class for time sheet groups, holding the owning time sheet and a running total that starts
 * at zero and grows as subclasses add to it.
 */
package eu.torveren.client4jira;

class TimeSheetGroup {

    final TimeSheet timeSheet;
    long totalDuration;

    TimeSheetGroup(TimeSheet timeSheet) {
        this.timeSheet = timeSheet;
        totalDuration = 0;
    }
}
