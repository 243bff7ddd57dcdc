/*
 * Issue field whose value is a single JSON status object.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonStatus;

public class IssueFieldStatus extends AbstractIssueField<JsonStatus> {
}
