/*
 * Binds cursor rows like SimpleCursorAdapter and gives alternate rows a striped background. The
 * drawable is picked once, in the constructor, from the current theme, and getView then applies it
 * according to whether the row number is odd or even.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;

public class AlternatingRowAdapter extends SimpleCursorAdapter {
    int alternateBackground = R.drawable.alt_row_background;

    final LayoutInflater inflater;

    public AlternatingRowAdapter(Context context, int layout, Cursor c,
                                 String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        inflater = LayoutInflater.from(context);
        // Replaces the field's initial value, so the dark variant is used whenever the theme is
        // dark at construction time.
        alternateBackground = AppUtils.isDarkTheme(context)
                                      ? R.drawable.alt_row_background_dark
                                      : R.drawable.alt_row_background;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Odd rows (1, 3, 5…) get the stripe. Even rows are set transparent explicitly because a
        // recycled convertView may still carry the stripe from an earlier odd row.
        if (position%2 == 1) {
            view.setBackgroundResource(alternateBackground);
        } else {
            view.setBackgroundResource(android.R.color.transparent);
        }
        return view;
    }
}
