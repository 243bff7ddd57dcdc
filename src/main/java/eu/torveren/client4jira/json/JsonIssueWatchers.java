/*
 * Watch state of an issue: whether it is watched, the watcher count and the watchers.
 */
package eu.torveren.client4jira.json;

import java.util.Collection;

public class JsonIssueWatchers {

    public String key;
    public boolean isWatching;
    public int watchCount;
    public Collection<JsonUser> watchers;
}
