/*
 * Issue field whose value is a collection of JSON version objects.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonVersion;

import java.util.Collection;

public class IssueFieldVersion extends AbstractIssueField<Collection<JsonVersion>> {
}
