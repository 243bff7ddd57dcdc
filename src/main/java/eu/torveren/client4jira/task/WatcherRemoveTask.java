/*
 * Removes one watcher from an issue on the server, looking up the watcher's user name in the local
 * user table by its local id. If the user row is missing or has no name, no request is sent and
 * syncItem returns without throwing.
 */
package eu.torveren.client4jira.task;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.provider.UserTable;

public class WatcherRemoveTask extends WriteTask {

    private long watcherId;

    public WatcherRemoveTask(Context context, long watcherId) {
        super(context);

        this.watcherId = watcherId;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_watcher_delete;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_set_watcher;
    }

    @Override
    protected void syncItem(long id) {
        String watcherName = null;
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(UserTable.CONTENT_URI, watcherId),
                new String[] {"name"}, null, null, null);

        if (cursor.moveToFirst()) {
            watcherName = cursor.getString(0);
        }

        cursor.close();

        if (watcherName != null) {
            jira.removeWatcher(issueKey, watcherName);
        }
    }

}
