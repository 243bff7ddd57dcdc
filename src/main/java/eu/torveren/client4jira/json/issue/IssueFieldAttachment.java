/*
 * Issue field whose value is a collection of JSON attachment objects.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonAttachment;

import java.util.Collection;

public class IssueFieldAttachment extends AbstractIssueField<Collection<JsonAttachment>> {

}
