package eu.torveren.client4jira.json.internal.synced;

/**
 * An issue with its star states.
 */
public class StarredItem extends SyncedItem<StarredStatus> {
}
