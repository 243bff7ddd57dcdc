package eu.torveren.client4jira;

/**
 * Equality uses the id, but ordering uses only startTime, which must not be null.
 */
class IssueWorklogEntry implements Comparable {

    final TimeSheet timeSheet;

    Long startTime;
    String author;
    String timeSpent;
    String comment;
    long id;

    IssueWorklogEntry(TimeSheet timeSheet, Long startTime, String author, String timeSpent, String comment, long id) {
        this.timeSheet = timeSheet;
        this.startTime = startTime;
        this.author = author;
        this.timeSpent = timeSpent;
        this.comment = comment;
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // Casts without a type check, so comparing with another type throws ClassCastException.
        return this == o || id == ((IssueWorklogEntry) o).id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    public int compareStartTime(IssueWorklogEntry other) {
        return startTime.compareTo(other.startTime);
    }

    @Override
    public int compareTo(Object other) {
        return compareStartTime((IssueWorklogEntry) other);
    }

}
