/*
 * Holds one work log for the day-grouped time sheet, along with its issue key, issue id and
 * summary, so a day's entries can be listed issue by issue.
 */
package eu.torveren.client4jira;

/**
 * Equality uses the id; ordering uses key, start time, then the id, so a TreeSet keeps distinct
 * entries apart.
 */
class DayWorklogEntry implements Comparable {
    final TimeSheet timeSheet;
    long id;
    Long startTime;
    String author;
    String timeSpent;
    String comment;
    String key;
    long issueId;
    String summary;

    DayWorklogEntry(TimeSheet timeSheet, long id, Long startTime, String author, String timeSpent, String comment,
                    String key, long issueId, String summary) {
        this.timeSheet = timeSheet;
        this.id = id;
        this.startTime = startTime;
        this.author = author;
        this.timeSpent = timeSpent;
        this.comment = comment;
        this.key = key;
        this.issueId = issueId;
        this.summary = summary;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || id == ((DayWorklogEntry) o).id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, so equal ids always
        // give equal hashes, as equals requires.
        return (int) (id ^ (id >>> 32));
    }

    public int compareEntries(DayWorklogEntry other) {
        // Ties on key fall through to start time and then to id; key and startTime must not be
        // null. For example, two logs on the same key with the same start and ids 7 and 9 sort 7
        // first.
        if (key.compareTo(other.key) < 0) return -1;
        else if (key.compareTo(other.key) > 0) return 1;
        else {
            if (startTime.compareTo(other.startTime) < 0) return -1;
            else if (startTime.compareTo(other.startTime) > 0) return 1;
            else return Long.compare(id, other.id);
        }
    }

    @Override
    public int compareTo(Object other) {
        // The cast is unchecked, so comparing with anything other than a DayWorklogEntry throws
        // ClassCastException.
        return compareEntries((DayWorklogEntry) other);
    }
}
