/*
 * Callback taking an item's local, Jira and account ids as boxed Long values, so any of them may
 * be null.
 */
package eu.torveren.client4jira.lib;

public interface ItemChangeListener {
	void onItemChanged(final Long localId, final Long jiraId, Long accountId);
}
