/*
 * Single-method contract whose refresh returns a boolean result defined by each implementer.
 */
package eu.torveren.client4jira.lib;

public interface Refreshable {
	boolean refresh();
}
