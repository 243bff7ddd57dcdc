/*
 * Issue field whose value is the JSON project header of an issue.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonProjectHeader;

public class IssueFieldProject extends AbstractIssueField<JsonProjectHeader> {
}
