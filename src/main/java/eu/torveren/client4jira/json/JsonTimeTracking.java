package eu.torveren.client4jira.json;

public class JsonTimeTracking {

    public String timeSpent; //timespent	The time spent working on the issue as days (#d), hours (#h), or minutes (#m or #).
    /**
     * Seconds form of timeSpent; the string keeps the display text.
     */
    public long timeSpentSeconds;
    public String remainingEstimate;
    public long remainingEstimateSeconds;
}
