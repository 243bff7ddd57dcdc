/*
 * Marks listed text views in red for rows whose "downloaded" column is 0; any other value shows
 * the normal text colour.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;

public class NotDownloadedHighlighter extends HighlightViewBinder {
    public NotDownloadedHighlighter(Context context, Integer... textViewIds) {
        super(context, android.R.color.holo_red_dark, textViewIds);
    }

    @Override
    protected boolean isHighlighted(Cursor cursor, int position) {
        return cursor.getShort(cursor.getColumnIndex("downloaded")) == 0;
    }
}
