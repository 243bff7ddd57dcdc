/*
 * One worklog entry: author, comment, start, creation and update times, time spent as text and in
 * seconds, and id.
 */
package eu.torveren.client4jira.json;

import java.util.Calendar;

public class JsonWorklog {
    public String self;
    public JsonUser author;
    public String comment;
    public Calendar started;
    public Calendar created;
    public Calendar updated;
    public String timeSpent;
    public long timeSpentSeconds;
    public long id;
}
