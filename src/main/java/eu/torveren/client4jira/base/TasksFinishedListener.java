package eu.torveren.client4jira.base;

/**
 * Implemented by a context that wants to know when a sync task has ended.
 */
public interface TasksFinishedListener {

    /**
     * Callback for async tasks, dispatched after the completion of tasks.
     */
    void onTasksFinished();

}
