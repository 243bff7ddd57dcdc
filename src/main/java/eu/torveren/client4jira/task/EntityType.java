package eu.torveren.client4jira.task;

/**
 * Picks which link table and id column EntityDeleteTask deletes from.
 */
public enum EntityType {
    FILTER, VERSION, COMPONENT
}
