/*
 * Marks listed text views in red for rows whose "jira_id" column reads as 0; a nonzero id keeps
 * the normal text colour.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;

public class UnsentHighlighter extends HighlightViewBinder {
    public UnsentHighlighter(Context context, Integer... textViewIds) {
        super(context, android.R.color.holo_red_dark, textViewIds);
    }

    @Override
    protected boolean isHighlighted(Cursor cursor, int position) {
        return (cursor.getLong(cursor.getColumnIndex("jira_id")) == 0);
    }
}
