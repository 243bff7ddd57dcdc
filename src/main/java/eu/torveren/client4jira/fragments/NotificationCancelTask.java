/*
 * Cancels, in the background, the status notification tied to a filter. The filter's
 * notification_id is read from the filter table, and when it is positive the notification with
 * that id and this class's tag is cancelled.
 */
package eu.torveren.client4jira.fragments;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import eu.torveren.client4jira.provider.FilterTable;

class NotificationCancelTask extends AsyncTask<Long, Void, Void> {
    final IssuesListFragment fragment;

    NotificationCancelTask(IssuesListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected Void doInBackground(Long... params) {
        return this.cancelNotification(params);
    }

    // Cancels the notification stored for the first given filter, if any.
    protected Void cancelNotification(Long... filterIds) {
        // A fragment that is no longer attached returns a null activity, in which case nothing is
        // done.
        Context context = this.fragment.getActivity();
        if (context != null) {
            if (filterIds != null && filterIds.length > 0) {
                // Only the first id is used; any further ids are ignored.
                Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterIds[0]), new String[]{"notification_id"}, null, null, null);
                if (cursor.moveToFirst()) {
                    int notificationId = cursor.getInt(0);
                    // A stored id of zero or less means there is nothing to cancel.
                    // NotificationManager matches both tag and id, so only a notification posted
                    // under this tag with that id is removed.
                    if (notificationId > 0) {
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel("JIRAC", notificationId);
                    }
                }

                cursor.close();
            }
        }

        return null;
    }
}
