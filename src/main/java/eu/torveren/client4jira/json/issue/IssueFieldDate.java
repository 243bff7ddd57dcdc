/*
 * Generic issue field specialised to hold a single java.util.Date value.
 */
package eu.torveren.client4jira.json.issue;

import java.util.Date;

public class IssueFieldDate extends AbstractIssueField<Date> {
}
