/*
 * Comment block of an issue, with paging counters and the list of comments.
 */
package eu.torveren.client4jira.json.issue;

import eu.torveren.client4jira.json.JsonComment;

import java.util.List;

public class IssueFieldComment {

    public int maxResults;

    public int total;

    public int startAt;

    public List<JsonComment> comments;
}
