package eu.torveren.client4jira.lib;

/** A listener for progress */
public interface ProgressListener {
	/**
	 * Called with the current progress.
	 * @param percentage the progress value
	 */
	void onProgress(int percentage);
}
