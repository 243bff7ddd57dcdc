/*
 * Holds the state of one sync: either a filter id with a full-sync flag, or a SyncRequest, plus
 * the result message and certificates the runnable leaves for SyncHandler. initFilter or
 * initRequest fills it, createFilterRunnable or createRequestRunnable wraps it for the executor,
 * onSyncResult stores the outcome and posts it through the manager, and recycle empties it so
 * SyncManager can reuse the object.
 */
package eu.torveren.client4jira.lib.reload;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.security.cert.X509Certificate;

public class SyncTask implements SyncCallback {

    /**
     * Set from SyncManager.getInstance() on every construction; its monitor guards the thread
     * field here and in SyncManager.cancelFilter.
     */
    private static SyncManager manager;
    private Long filterId;
    private Boolean fullSync;
    private Thread thread;
    /**
     * Held weakly so a queued or running sync does not keep an activity alive; once the context is
     * collected, getContext returns null and the runnables and SyncHandler take their null-context
     * paths.
     */
    private WeakReference<Context> contextRef;
    private SyncRequest request;
    String errorMessage;
    X509Certificate[] wrongCerts;

    public SyncTask() {
        manager = SyncManager.getInstance();
    }

    public void initFilter(Context pContext, long pFilter, boolean pSyncAll) {
        contextRef = new WeakReference<>(pContext);
        filterId = pFilter;
        fullSync = pSyncAll;
    }

    public void initRequest(Context pContext, SyncRequest syncJqlData) {
        contextRef = new WeakReference<>(pContext);
        request = syncJqlData;
    }

    public Runnable createFilterRunnable() {
        return new FilterSyncTask(this);
    }

    public Runnable createRequestRunnable() {
        return new JqlSyncTask(this);
    }

    /**
     * The thread field is left alone here; the runnable's finally block has already cleared it.
     */
    void recycle() {
        request = null;
        filterId = null;
        fullSync = null;
        errorMessage = null;
        wrongCerts = null;
        if (contextRef != null) {
            contextRef.clear();
            contextRef = null;
        }
    }

    @Override
    public Thread getThread() {
        synchronized (manager) {
            return thread;
        }
    }

    public void assignThread(Thread thread) {
        synchronized (manager) {
            this.thread = thread;
        }
    }

    void notifyManager(int result) {
        manager.postResult(this, result);
    }

    @Override
    public void setThread(Thread thread) {
        assignThread(thread);
    }

    @Override
    public void onSyncResult(int result, final String errorMessage, X509Certificate[] wrongCerts) {
        // The fields are written before the message is posted, so SyncHandler finds them set when
        // it runs.
        this.errorMessage = errorMessage;
        this.wrongCerts = wrongCerts;
        notifyManager(result);
    }

    @Override
    public Long getFilterId() {
        return filterId;
    }

    @Override
    public boolean isFullSync() {
        return fullSync;
    }

    @Override
    public SyncRequest getRequest() {
        return request;
    }

    @Override
    public Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }
}
