/*
 * Issue field whose value is a collection of plain strings.
 */
package eu.torveren.client4jira.json.issue;

import java.util.Collection;

public class IssueFieldStringCollection extends AbstractIssueField<Collection<String>> {
}
