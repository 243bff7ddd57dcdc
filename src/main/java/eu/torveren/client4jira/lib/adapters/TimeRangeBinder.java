/*
 * Shows a start time and a stop time as one text range in chosen TextViews. The bound column holds
 * the start and the "stopped" column in the same row holds the end; both go through
 * AppUtils.formatTimestamp before being joined.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;

import java.util.ArrayList;
import java.util.Arrays;

public class TimeRangeBinder implements SimpleCursorAdapter.ViewBinder {
    private final ArrayList<Integer> viewIds= new ArrayList<>();
    private final Context context;

    public TimeRangeBinder(Context context_, Integer... textViewIds) {
        viewIds.addAll(Arrays.asList(textViewIds));
        context = context_;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean result = false;
        // Logs every column name of the cursor at debug level each time a view is bound.
        for (String column : cursor.getColumnNames()) {
            JiraLog.debug(column);
        }
        if (viewIds.contains(view.getId()) && view instanceof TextView) {
            final TextView textView = (TextView) view;
            Long from = cursor.getLong(columnIndex);
            Long to = cursor.getLong(cursor.getColumnIndex("stopped"));
            String intervalFrom = AppUtils.formatTimestamp(context, from);
            String intervalTo = AppUtils.formatTimestamp(context, to);
            // The separator appears only when both formatted parts are non-empty. Parts "a" and
            // "b" give "a - b", while an empty end part leaves just "a".
            String range = intervalFrom
                                  + (TextUtils.isEmpty(intervalFrom)
                                             || TextUtils.isEmpty(intervalFrom)
                                             || TextUtils.isEmpty(intervalTo)
                                     ? "" : " - ")
                                  + intervalTo;
            textView.setText(range);
            result = true;
        }
        return result;
    }
}
