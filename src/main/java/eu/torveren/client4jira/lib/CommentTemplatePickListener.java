/*
 * Click handler for a comment template list dialog, holding ids and texts as parallel arrays
 * indexed by list position.
 */
package eu.torveren.client4jira.lib;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;

import eu.torveren.client4jira.CommentTemplates;
import eu.torveren.client4jira.TextSink;
import eu.torveren.client4jira.provider.CommentTemplateTable;

/**
 * Comment template list: a picked template goes to the sink and moves to the top of the list; the
 * neutral button opens the template manager.
 */
class CommentTemplatePickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final TextSink sink;
    final long[] ids;
    final String[] texts;

    CommentTemplatePickListener(Activity activity, TextSink sink, long[] ids, String[] texts) {
        this.activity = activity;
        this.sink = sink;
        this.ids = ids;
        this.texts = texts;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            activity.startActivity(new Intent(activity, CommentTemplates.class));
        } else if (which >= 0) {
            sink.setText2(texts[which]);
            ContentValues values = new ContentValues();
            // Only the updated column is written, with the current time in milliseconds; the
            // template text is left as it is.
            values.put("updated", System.currentTimeMillis());
            activity.getContentResolver().update(ContentUris.withAppendedId(CommentTemplateTable.CONTENT_URI, ids[which]),
                    values, null, null);
        }
    }
}
