/*
 * Issue field whose value is a collection of JSON issue links.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonIssueLink;

import java.util.Collection;

public class IssueFieldIssueLinks extends AbstractIssueField<Collection<JsonIssueLink>> {
}
