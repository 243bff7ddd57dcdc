package eu.torveren.client4jira.lib;

/**
 * Empty class, doesn't do anything.
 */
class Placeholder {
}
