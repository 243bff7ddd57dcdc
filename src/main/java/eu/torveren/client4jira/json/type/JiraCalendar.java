/*
 * Empty GregorianCalendar subclass that JiraCalendarParser produces when deserializing timestamps.
 */
package eu.torveren.client4jira.json.type;

import java.util.GregorianCalendar;

public class JiraCalendar extends GregorianCalendar {
}
