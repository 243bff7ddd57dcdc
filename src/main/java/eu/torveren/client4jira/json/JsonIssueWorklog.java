/*
 * One page of worklogs with its paging counts.
 */
package eu.torveren.client4jira.json;

import java.util.Collection;

public class JsonIssueWorklog {

    public int maxResults;
    public int startAt;
    public int total;
    public Collection<JsonWorklog> worklogs;
}
