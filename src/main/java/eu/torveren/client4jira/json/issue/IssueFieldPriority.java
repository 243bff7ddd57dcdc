/*
 * Issue field whose value is a single JSON priority object.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonPriority;

public class IssueFieldPriority extends AbstractIssueField<JsonPriority> {
}
