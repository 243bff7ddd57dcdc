package eu.torveren.client4jira.provider;

/**
 * Marker interface for linking tables.
 */
public interface LinkTable {
}
