/*
 * Search request body: the JQL text, the paging bounds, and sets of field names and expansions.
 */
package eu.torveren.client4jira.json;

import java.util.Set;

public class JsonSearchRequest {
    public String jql;
    public Integer startAt;
    public Integer maxResults;
    public Set<String> fields;
    public Set<String> expand;
}
