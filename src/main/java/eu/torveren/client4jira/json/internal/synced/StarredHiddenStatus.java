package eu.torveren.client4jira.json.internal.synced;

import android.content.Context;

/**
 * Star and hidden state of an item as set on one device at the given time.
 */
public class StarredHiddenStatus extends StarredStatus {
    public boolean hidden;

    /**
     * The device id is set by the superclass; starred, hidden and timestamp start as false and 0.
     */
    public StarredHiddenStatus(Context context) {
        super(context);
    }
}
