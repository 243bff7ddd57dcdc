package eu.torveren.client4jira.provider;

/**
 * Marker interface for named tables.
 */
public interface NamedTable {
}
