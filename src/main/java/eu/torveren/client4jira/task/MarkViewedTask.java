package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import eu.torveren.client4jira.provider.IssueTable;

/**
 * Sets an entry's 'viewed' column.
 */
public class MarkViewedTask extends AsyncTask<Long, Void, Void> {

    private final Context context;

    /**
     * Constructor.
     *
     * @param context activity
     */
    public MarkViewedTask(final Activity context) {
        this.context = context;
    }

    @Override
    public Void doInBackground(final Long... parameters) {
        return markViewed(parameters);
    }

    /**
     * Sets the row's 'viewed' column to ten seconds after the current time.
     *
     * @param parameters A variable number (can be only one) of elements to mark as read
     *
     * @return null
     */
    public Void markViewed(final Long... parameters) {
        for (Long id : parameters) {
            ContentValues columns = new ContentValues();
            // Stamps the row 10000 ms ahead of now, e.g. at 1000000 it stores 1010000.
            columns.put("viewed", System.currentTimeMillis() + 10000L);
            Uri recordUri = ContentUris.withAppendedId(IssueTable.CONTENT_URI, id);
            context.getContentResolver().update(recordUri, columns, null, null);
        }
        return null;
    }
}
