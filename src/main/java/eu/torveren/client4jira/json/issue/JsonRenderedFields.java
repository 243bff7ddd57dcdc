/*
 * Holds the rendered description and paged comments of an issue.
 */
package eu.torveren.client4jira.json.issue;

public class JsonRenderedFields {
    public String description;
    
    public IssueFieldComment comment;
}
