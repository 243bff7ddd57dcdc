/*
 * Generic issue field specialised to hold a plain String value.
 */
package eu.torveren.client4jira.json.issue;

public class IssueFieldString extends AbstractIssueField<String> {
}
