package eu.torveren.client4jira.json.internal.synced;

import android.content.Context;
import android.provider.Settings;

/**
 * Star state of an item as set on one device at the given time.
 */
public class StarredStatus {
    public String device;
    public boolean starred;
    public long timestamp;

    public StarredStatus(Context context) {
        // The Android ID marks this device. timestamp stays 0 until the caller sets it.
        this.device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
