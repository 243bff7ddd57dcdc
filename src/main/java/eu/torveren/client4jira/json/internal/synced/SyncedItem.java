package eu.torveren.client4jira.json.internal.synced;

import java.util.HashSet;
import java.util.Set;

/**
 * A server object, by its Jira id, with the states recorded for it.
 */
public abstract class SyncedItem<S> {
    public long jiraId;
    /**
     * Starts empty; no element type given here merges equal-looking entries unless it overrides
     * equals.
     */
    public Set<S> status = new HashSet<S>();
}
