package eu.torveren.client4jira;

/**
 * Equality uses the id; ordering uses startTime, which must not be null, then the id.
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
        // The id orders work logs started at the same time, so a TreeSet keeps each of them.
        return startTime.equals(other.startTime) ? Long.compare(id, other.id) : startTime.compareTo(other.startTime);
    }

    @Override
    public int compareTo(Object other) {
        return compareStartTime((IssueWorklogEntry) other);
    }

}
