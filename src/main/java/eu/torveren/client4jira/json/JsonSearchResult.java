/*
 * One page of search results with its paging counts. The issue list is final and starts empty.
 */
package eu.torveren.client4jira.json;

import java.util.ArrayList;
import java.util.Collection;

public class JsonSearchResult {

    public long startAt;
    public long maxResults;
    public long total;

    public final Collection<JsonIssue> issues = new ArrayList<JsonIssue>();
}
