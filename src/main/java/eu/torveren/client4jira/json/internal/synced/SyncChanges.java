package eu.torveren.client4jira.json.internal.synced;

import android.content.Context;
import android.provider.Settings;

/**
 * Marks which device exported the data of which local server row, and when.
 */
public class SyncChanges {
    public String device;
    public long serverId;
    public long timestamp;

    public SyncChanges(Context context, long serverId) {
        // Same device id source as StarredStatus, so entries from this device can be matched.
        this.device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.serverId = serverId;
        // Set to the time of creation, not of any later change.
        this.timestamp = System.currentTimeMillis();
    }
}
