package eu.torveren.client4jira.json.issue;

import java.util.Calendar;

/**
 * Pole modelující datum
 *
 */
public class IssueFieldCalendar extends AbstractIssueField<Calendar> {
}
