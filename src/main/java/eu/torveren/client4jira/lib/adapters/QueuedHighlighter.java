/*
 * Marks listed text views in red for rows whose "queued" column equals 1; 0 or any other value
 * keeps the normal text colour.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;

public class QueuedHighlighter extends HighlightViewBinder {
    public QueuedHighlighter(Context context, Integer... textViewIds) {
        super(context, android.R.color.holo_red_dark, textViewIds);
    }

    @Override
    protected boolean isHighlighted(Cursor cursor, int position) {
        return cursor.getShort(cursor.getColumnIndex("queued")) == 1;
    }
}
