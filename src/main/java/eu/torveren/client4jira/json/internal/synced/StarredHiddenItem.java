package eu.torveren.client4jira.json.internal.synced;

/**
 * A filter, project, component or version with its star and hidden states.
 */
public class StarredHiddenItem extends SyncedItem<StarredHiddenStatus> {
}
