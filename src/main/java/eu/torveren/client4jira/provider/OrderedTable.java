package eu.torveren.client4jira.provider;

/**
 * Marker interface for ordered tables.
 */
public interface OrderedTable {
}
