/*
 * Issue field whose value is a collection of JSON component objects.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonComponent;

import java.util.Collection;

public class IssueFieldComponent extends AbstractIssueField<Collection<JsonComponent>> {
}
