package eu.torveren.client4jira.base;

/**
 * Callback interface to notify the calling activity about the outcome of an asynchronous operation.
 */
public interface TaskCallback {

    /**
     * Notifies the activity about error of the async task.
     *
     * @param type the string resource of the error message
     * @param message an optional error message
     */
    void showError(int type, String message);

    /**
     * Notifies the activity about the successful end of the async operation.
     */
    void onTaskSucceeded();
}
