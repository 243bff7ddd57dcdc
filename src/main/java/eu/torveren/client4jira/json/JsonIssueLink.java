/*
 * A link between issues, with its type, inward and outward issues, and a comment.
 */
package eu.torveren.client4jira.json;

public class JsonIssueLink {
    public String id;
    public JsonIssueLinkType type;
    public JsonIssue inwardIssue;
    public JsonIssue outwardIssue;
    public JsonComment comment;
}
