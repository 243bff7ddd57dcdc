package eu.torveren.client4jira.lib.view;

/**
 * An empty package-private class with no members or behavior.
 */
class ViewPlaceholder {

}
