/*
 * Lets the sync runnables read their inputs, publish their running thread and report a result code
 * through one callback object.
 */
package eu.torveren.client4jira.lib.reload;

import android.content.Context;

import java.security.cert.X509Certificate;

public interface SyncCallback {
    void onSyncResult(int result, String pErrorMessage, X509Certificate[] pWrongCerts);

    void setThread(Thread thread);

    Long getFilterId();

    Thread getThread();

    boolean isFullSync();

    SyncRequest getRequest();

    Context getContext();
}
