package eu.torveren.client4jira.provider;

/**
 * Marker interface for watched tables.
 */
public interface WatchableTable {
}
