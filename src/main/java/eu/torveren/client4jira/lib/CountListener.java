package eu.torveren.client4jira.lib;

/**
 * An activity told when a list fragment of it has loaded its rows.
 */
public interface CountListener {

	/**
	 * Called after a list fragment's rows have loaded. It carries no count itself.
	 */
	void onDataLoaded();
}
