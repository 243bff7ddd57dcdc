/*
 * Issue field whose value is a single JSON resolution object.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonResolution;

public class IssueFieldResolution extends AbstractIssueField<JsonResolution> {
}
