/*
 * Issue field whose value is a single JSON user object.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonUser;

public class IssueFieldUser extends AbstractIssueField<JsonUser> {
}
