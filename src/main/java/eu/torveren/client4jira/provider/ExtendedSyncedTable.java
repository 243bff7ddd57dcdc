package eu.torveren.client4jira.provider;

/**
 * Marker interface for extended synced tables.
 */
public interface ExtendedSyncedTable extends SyncedTable {
}
