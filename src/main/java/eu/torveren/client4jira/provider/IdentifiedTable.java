package eu.torveren.client4jira.provider;

/**
 * Marker interface for identified tables.
 */
public interface IdentifiedTable {
}
