/*
 * Adds the bookkeeping behind SyncManager.cancelFilter. Each runnable sits in the manager's
 * activeRunnables list from just before it starts until it finishes, and cancelFilter scans that
 * list to find the thread to interrupt.
 */
package eu.torveren.client4jira.lib.reload;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool that tracks the runnables currently being executed by the manager.
 */
class SyncExecutor extends ThreadPoolExecutor {

    final SyncManager manager;

    SyncExecutor(SyncManager manager, int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        this.manager = manager;
    }

    @Override protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        this.manager.activeRunnables.add(r);
    }

    @Override protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // ThreadPoolExecutor calls this even when run throws, so the entry is removed on every
        // outcome.
        this.manager.activeRunnables.remove(r);
    }
}
