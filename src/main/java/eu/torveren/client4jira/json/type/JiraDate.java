/*
 * Empty Date subclass that JiraDateParser produces from date-only strings.
 */
package eu.torveren.client4jira.json.type;

import java.util.Date;

public class JiraDate extends Date {
}
