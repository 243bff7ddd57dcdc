/*
 * Hands the Android sync framework the binder of one JiraSyncAdapter shared across the process.
 */
package eu.torveren.client4jira.provider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binder service for Android Sync framework.
 */
public class JiraSyncService extends Service {
    private static JiraSyncAdapter syncAdapter = null;
    private static final Object syncLock = new Object();

    @Override
    public void onCreate() {
        // The adapter is static and is created under a lock, so repeated service creations share
        // one instance.
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new JiraSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
