/*
 * Callback taking an action name string and an int item id, with no return value.
 */
package eu.torveren.client4jira.lib;

public interface ItemActionListener {
	public void onItemAction(final String action, final int id);
}
