package eu.torveren.client4jira.provider;

/**
 * Marker interface for synced tables.
 */
public interface SyncedTable extends JiraIdColumns {
}
