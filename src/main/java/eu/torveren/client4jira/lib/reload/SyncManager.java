/*
 * Coordinates background syncs as a process-wide singleton. The enqueue methods reject a second
 * sync for a filter id or request that is already running, take a SyncTask from the recycled pool
 * or make a new one, and hand its runnable to an eight-thread executor. Runnables report back
 * through postResult, which posts the result code and the task to SyncHandler on the main looper.
 * That handler calls recycleTask, which clears the active and cancelled markers and returns the
 * task to the pool. The instance's monitor also guards each task's thread field.
 */
package eu.torveren.client4jira.lib.reload;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.base.DrawerActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SyncManager {

    static final String LOG_TAG = "SyncManager";
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private static SyncManager instance = null;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * SyncExecutor fills and empties this around each run; iterating it needs the list's own lock,
     * which cancelFilter takes.
     */
    final List<Runnable> activeRunnables = Collections.synchronizedList(new ArrayList<Runnable>());
    private final BlockingQueue<Runnable> runnableQueue = new LinkedBlockingQueue<>();
    /**
     * Holds the SyncTask objects returned by recycleTask, already cleared, which the enqueue
     * methods reuse before allocating new ones.
     */
    private final Queue<SyncTask> recycledTasks = new LinkedBlockingQueue<>();
    private final ThreadPoolExecutor executor;
    /**
     * Holds a filter id from enqueue until recycleTask; a second enqueue for an id in here is
     * rejected.
     */
    private final Set<Long> activeFilterIds = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Keyed by SyncRequest equality, which compares only dataUri.
     */
    private final Set<SyncRequest> activeRequests = Collections.synchronizedSet(new HashSet<SyncRequest>());
    /**
     * Filter ids whose running sync was cancelled, until the task is recycled: the interrupt alone
     * can be lost, as SQLite clears it in a thread that waits for its connection.
     */
    private final Set<Long> cancelledFilterIds = Collections.synchronizedSet(new HashSet<Long>());
    private Handler mHandler;

    private SyncManager() {
        // Core and maximum size are both 8 and the queue is unbounded, so at most eight syncs run
        // at once and later ones wait in order.
        this.executor = new SyncExecutor(this, 8, 8, 1L, keepAliveUnit, this.runnableQueue);
        this.mHandler = new SyncHandler(this, Looper.getMainLooper());
    }

    public static SyncManager getInstance() {
        return instance;
    }

    @SuppressLint("HandlerLeak")
    public void postResult(SyncTask task, int result) {
        // The result code becomes Message.what and the task Message.obj; SyncHandler reads both
        // back on the main thread.
        mHandler.obtainMessage(result, task).sendToTarget();
    }

    public static void cancelFilter(Long filterId) {
        // Takes the same monitor SyncTask uses for its thread field, so no task's thread can be
        // reassigned while this scan runs.
        synchronized (instance) {
            JiraLog.debugTagged(LOG_TAG, "Cancel for ", filterId);
            synchronized (instance.activeRunnables) {
                for (Runnable runnable : instance.activeRunnables) {
                    if (runnable instanceof FilterSyncTask && filterId.equals(((FilterSyncTask) runnable).task.getFilterId())) {
                        JiraLog.debugTagged(LOG_TAG, "Interrupting for filter ", filterId);
                        // The id is recorded before the interrupt so FilterSyncTask can still
                        // detect the cancel if the interrupt flag is cleared before it checks.
                        instance.cancelledFilterIds.add(filterId);
                        ((FilterSyncTask) runnable).task.getThread().interrupt();
                    }
                    JiraLog.debugTagged(LOG_TAG, "Working on filter", runnable.toString(), " eq: ",
                            runnable instanceof FilterSyncTask && filterId.equals(((FilterSyncTask) runnable).task.getFilterId()));
                }
            }
        }
    }

    public static SyncTask startFilterSync(Context context, long filterId) {
        return enqueueFilterSync(context, filterId, false);
    }

    /**
     * Returns null when the network is unavailable or the filter is already syncing; otherwise
     * returns the initialized task whose runnable was queued.
     */
    public static SyncTask enqueueFilterSync(Context context, long filterId, boolean fullSync) {
        SyncTask task = null;
        if (AppUtils.getSyncNetworkState(context) == -1) {
            Toast.makeText(context, R.string.err_network_not_available, Toast.LENGTH_SHORT).show();
        } else {
            if (context instanceof DrawerActivity) {
                ((DrawerActivity) context).showProgress();
            }

            // For example, with two taps on filter 12, the first adds 12 and queues a runnable;
            // the second finds 12 here and gets null until recycleTask removes it.
            if (instance.activeFilterIds.contains(filterId)) {
                JiraLog.verbose("Rejected duplicate sync for ", filterId);
            } else {
                task = instance.recycledTasks.poll();
                if (task == null) {
                    task = new SyncTask();
                }

                task.initFilter(context, filterId, fullSync);
                instance.activeFilterIds.add(filterId);
                JiraLog.debug("ADD Data size is: ", instance.activeFilterIds.size());
                instance.executor.execute(task.createFilterRunnable());
            }
        }

        return task;
    }

    /**
     * Follows the same flow as enqueueFilterSync, using a SyncRequest instead of a filter id as
     * the duplicate key.
     */
    public static SyncTask enqueueRequestSync(Context context, Uri dataUri, long accountId, long dataId, Uri issuesUri, String filterColumn, Uri refreshUri) {
        SyncTask task = null;
        if (AppUtils.getSyncNetworkState(context) == -1) {
            Toast.makeText(context, R.string.err_network_not_available, Toast.LENGTH_SHORT).show();
        } else {
            if (context instanceof DrawerActivity) {
                ((DrawerActivity) context).showProgress();
            }

            SyncRequest syncJqlData = new SyncRequest(dataUri, accountId, dataId, issuesUri, filterColumn, refreshUri);
            if (instance.activeRequests.contains(syncJqlData)) {
                JiraLog.verbose("Rejected duplicate sync for ", dataUri);
            } else {
                task = instance.recycledTasks.poll();
                if (task == null) {
                    task = new SyncTask();
                }

                task.initRequest(context, syncJqlData);
                instance.activeRequests.add(syncJqlData);
                instance.executor.execute(task.createRequestRunnable());
            }
        }

        return task;
    }

    public static boolean isFilterSyncing(long filterId) {
        return instance.activeFilterIds.contains(filterId);
    }

    public static boolean isFilterCancelled(Long filterId) {
        return instance.cancelledFilterIds.contains(filterId);
    }

    public static boolean isRequestSyncing(Uri storeUri) {
        // A SyncRequest holding only the URI works as a lookup key because equality ignores the
        // other fields.
        return instance.activeRequests.contains(new SyncRequest(storeUri));
    }

    /**
     * The markers are removed before task.recycle() because recycle nulls filterId and request; in
     * the other order, remove(null) would leave the id or request marked active and every later
     * sync for it rejected.
     */
    void recycleTask(SyncTask task) {
        this.activeFilterIds.remove(task.getFilterId());
        this.activeRequests.remove(task.getRequest());
        this.cancelledFilterIds.remove(task.getFilterId());
        JiraLog.debug("IN RECYCLE FILTERS Data size is: ", instance.activeFilterIds.size());
        task.recycle();
        this.recycledTasks.offer(task);
    }

    static {
        // Built once when the class initializes; every static method reaches the executor and the
        // tracking sets through this instance.
        instance = new SyncManager();
    }
}
