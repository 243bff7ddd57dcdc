/*
 * One page of issue change history, with its paging counts and records.
 */
package eu.torveren.client4jira.json;

import java.util.Collection;

public class JsonChangelog {
    public int maxResults;
    public int startAt;
    public int total;
    public Collection<JsonChangelogRecord> histories;
}
