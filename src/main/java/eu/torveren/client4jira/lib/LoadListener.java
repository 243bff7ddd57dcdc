package eu.torveren.client4jira.lib;

/** Defines methods for receiving notifications about loading. */
public interface LoadListener {
	/**
	 * Called before loading begins; one of the other two methods follows it.
	 */
	void onLoadStarted();
	void onLoadFinished();
	void onLoadFailed();
}
