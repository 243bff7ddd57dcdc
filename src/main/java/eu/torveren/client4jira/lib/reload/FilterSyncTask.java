/*
 * Runs one filter sync on an executor thread for the SyncCallback it wraps and reports the outcome
 * through onSyncResult as a code: 0 on success, -1 on failure with a message, -2 with the
 * untrusted certificates, or -3 when interrupted or cancelled. It publishes its thread through
 * setThread at the start so SyncManager.cancelFilter can interrupt it, and clears it again at the
 * end. A full sync also raises notifications before the widget refresh broadcast.
 */
package eu.torveren.client4jira.lib.reload;

import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.Notifications;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.security.cert.X509Certificate;

public class FilterSyncTask implements Runnable {

    final SyncCallback task;

    FilterSyncTask(SyncCallback task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.setThread(Thread.currentThread());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        int result = -1;
        String errorMessage = null;
        X509Certificate[] wrongCerts = null;
        try {
            // A cancel whose interrupt is already pending ends the run here as -3 without touching
            // the network.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            long filterId = task.getFilterId();
            boolean fullSync = task.isFullSync();
            Context c = task.getContext();

            if (c != null) {
                try {
                    new AppUtils().syncFilter(c, filterId, fullSync);
                    // Notifications are raised only for full syncs, and the summary one also
                    // depends on the sync-notify preference, which defaults to on.
                    if (fullSync) {
                        if (PreferenceManager.getDefaultSharedPreferences(c).getBoolean(c.getString(R.string.pk_sync_notify), true)) {
                            Notifications.showSummaryNotification(c, c.getContentResolver());
                        }
                        Notifications.showWatchedNotification(c, c.getContentResolver());
                    }
                    c.sendBroadcast(new Intent("eu.torveren.client4jira.app.widget.DATA_REFRESHED"));
                    result = 0;
                } catch (IOException e) {
                    // cancelled (SyncManager.cancelFilter) while the search was running
                    if (Thread.interrupted() || SyncManager.isFilterCancelled(filterId)) {
                        // Rethrowing as InterruptedException routes a cancel to the -3 path, which
                        // SyncHandler recycles without showing an error.
                        throw new InterruptedException();
                    }
                    result = -1;
                    errorMessage = e.getMessage();
                } catch (UntrustedCertificateException e) {
                    result = -2;
                    errorMessage = c.getString(R.string.dlg_unknown_cert);
                    wrongCerts = e.getCertificates();
                } catch (RemoteException | OperationApplicationException e) {
                    // After logging, the result stays -1 with a null message.
                    JiraLog.logThrowable(e);
                }
            } else {
                JiraLog.error("Attempt to sync with null context");
                result = -1;
                errorMessage = "Context not found";
            }
            // Only reached when no cancel was detected; the catch below reports -3 instead.
            task.onSyncResult(result, errorMessage, wrongCerts);
        } catch (InterruptedException e) {
            JiraLog.debugTagged(SyncManager.LOG_TAG, "Interrupting runnable");
            task.onSyncResult(-3, null, null);
        } finally {
            task.setThread(null);
            // Clears any interrupt still pending so the pooled thread does not carry it into the
            // next runnable.
            Thread.interrupted();
        }
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "; filterId=" + task.getFilterId();
    }
}
