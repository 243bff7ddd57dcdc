/*
 * Issue field whose value is a single JSON issue type object.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonIssueType;

public class IssueFieldIssueType extends AbstractIssueField<JsonIssueType> {
}
