/*
 * Collects one day's work logs for the time sheet. Each added log raises the day total, adds to a
 * running duration for its issue key, and joins a sorted set of entries.
 */
package eu.torveren.client4jira;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class TimeSheetDayGroup extends TimeSheetGroup {

    final TimeSheet timeSheet;
    String date;
    String dayLabel;
    Set<DayWorklogEntry> entries;
    /**
     * Per-issue-key totals for this day, in the same scaled units as totalDuration.
     */
    Map<String, Long> issueDurations;

    TimeSheetDayGroup(TimeSheet timeSheet, String date, String dayLabel) {
        super(timeSheet);
        this.timeSheet = timeSheet;
        this.entries = new TreeSet<DayWorklogEntry>();
        this.issueDurations = new HashMap<String, Long>();
        this.date = date;
        this.dayLabel = dayLabel;
    }

    public void addEntry(long entryId, long startDate, String author, long timeSpent, String timeSpentDesc, long issueId,
                         String issueKey, String summary, String comment) {
        // timeSpent is multiplied by 1000 before it is summed; for example, 1800 adds 1800000 to
        // both the day total and the issue total.
        timeSpent *= 1000;
        totalDuration += timeSpent;
        Long issueDuration = issueDurations.get(issueKey);
        // The first log for a key starts its total and later logs add to it; for example, 600 and
        // then 1200 leave 1800000.
        issueDuration = issueDuration == null ? timeSpent : issueDuration + timeSpent;
        eu.torveren.client4jira.lib.JiraLog.debug("issue dur ", issueKey, " ", issueDuration);
        issueDurations.put(issueKey, issueDuration);
        // The TreeSet orders entries by key, then start time, then worklog id.
        entries.add(new DayWorklogEntry(timeSheet, entryId, startDate, author, timeSpentDesc, comment,
                issueKey, issueId, summary));
    }
}
