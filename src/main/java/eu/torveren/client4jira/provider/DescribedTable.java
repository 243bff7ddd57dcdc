package eu.torveren.client4jira.provider;

/**
 * Marker interface for described tables.
 */
public interface DescribedTable {
}
