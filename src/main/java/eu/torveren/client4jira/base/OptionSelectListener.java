/*
 * Callback for a selection identified by an int type; it returns whether the selection was
 * handled.
 */
package eu.torveren.client4jira.base;

public interface OptionSelectListener {
	boolean onOptionSelected(int type);
}
