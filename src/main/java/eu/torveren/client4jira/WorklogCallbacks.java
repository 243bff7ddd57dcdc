/*
 * LoadListener that passes load start and finish on to LogWork. On start it also calls finish on
 * LogWork right after handleLoadStarted. A failed load is ignored.
 */
package eu.torveren.client4jira;

import eu.torveren.client4jira.lib.LoadListener;

class WorklogCallbacks implements LoadListener {

    final LogWork work;

    /**
     * @param logWork
     */
    WorklogCallbacks(LogWork logWork) {
        this.work = logWork;
    }

    @Override
    public void onLoadStarted() {
        work.handleLoadStarted();
        work.finish();
    }

    @Override
    public void onLoadFinished() {
        work.handleLoadFinished();
    }

    @Override
    public void onLoadFailed() {
        // nothing to do here
    }
}
