/*
 * Collects the work logs of one issue for the time sheet, keeping a running total and a set of
 * entries ordered by start time.
 */
package eu.torveren.client4jira;

import java.util.Set;
import java.util.TreeSet;

class TimeSheetIssueGroup extends TimeSheetGroup {
    final TimeSheet timeSheet;
    long issueId;
    String key;
    String summary;
    Set<IssueWorklogEntry> entries;

    TimeSheetIssueGroup(TimeSheet timeSheet, long issueId, String key, String summary) {
        super(timeSheet);
        this.timeSheet = timeSheet;
        this.entries = new TreeSet<IssueWorklogEntry>();
        this.issueId = issueId;
        this.key = key;
        this.summary = summary;
    }

    public void addEntry(long worklogId, long startDate, String author, long timeSpent, String timeSpentDisplay, String comment) {
        // timeSpent is multiplied by 1000 before it is added, so 3600 adds 3600000; each entry
        // keeps only the display string.
        totalDuration += timeSpent * 1000;
        // The TreeSet orders by start time, then by worklog id.
        entries.add(new IssueWorklogEntry(timeSheet, startDate, author, timeSpentDisplay, comment, worklogId));
    }
}
