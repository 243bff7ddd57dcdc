/*
 * Predicate that decides whether an item with an int id is accepted.
 */
package eu.torveren.client4jira.lib;

public interface ItemFilter {
    boolean accepts(int id);
}
