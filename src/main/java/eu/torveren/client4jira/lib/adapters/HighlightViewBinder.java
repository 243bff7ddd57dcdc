/*
 * Binds text columns into chosen TextViews and colours each one with either a highlight colour or
 * the default text colour, depending on a subclass test of the current row. Views whose id is not
 * listed, or that are not TextViews, return false and are left to SimpleCursorAdapter's own
 * binding.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import eu.torveren.client4jira.lib.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class HighlightViewBinder implements SimpleCursorAdapter.ViewBinder {
    private final ArrayList<Integer> viewIds = new ArrayList<>();
    private final int highlightColor;
    private final int color;
    private final boolean useHtml;
    private final String htmlColumnName;

    private int htmlColumnIndex = -1;
    private int highlightRes;

    public HighlightViewBinder(Context context, int highlightColorRes, Integer... viewIds) {
        this.viewIds.addAll(Arrays.asList(viewIds));
        // The colour is resolved once from the resource id, so every row shares one int value.
        highlightColor = context.getResources().getColor(highlightColorRes);
        highlightRes = highlightColorRes;
        PreferenceManager.getDefaultSharedPreferences(context);
        AppUtils.isDarkTheme(context);
        // Reads the default text colour from a fresh TextView styled by this context; it is used
        // to undo the highlight on recycled views.
        color = new TextView(context).getTextColors().getDefaultColor();
        useHtml = false;
        htmlColumnName = null;
    }

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        boolean result = false;
        if (viewIds.contains(view.getId()) && view instanceof TextView) {
            final TextView textView = (TextView) view;
            if (useHtml) {
                String text = cursor.getString(columnIndex);
                if (htmlColumnIndex == -1) {
                    htmlColumnIndex = cursor.getColumnIndex(htmlColumnName);
                }
                int formatted = cursor.getShort(htmlColumnIndex);
                textView.setText(formatted == 1 ? Html.fromHtml(text): text);
            } else {
                textView.setText(cursor.getString(columnIndex));
            }
            // Both branches set a colour, so a reused view never keeps the highlight of an earlier
            // row.
            if (isHighlighted(cursor, columnIndex)) {
                textView.setTextColor(highlightColor);
            } else {
                textView.setTextColor(color);
            }
            result = true;
        }
        return result;
    }

    /**
     * Receives the cursor positioned on the row and the index of the column being bound.
     */
    protected abstract boolean isHighlighted(Cursor cursor, int position);
}
