package eu.torveren.client4jira.provider;

/**
 * Marker interface for project scoped tables.
 */
public interface ProjectScopedTable {
}
