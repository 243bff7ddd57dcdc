/*
 * Formats a timestamp column as text in the listed TextViews through AppUtils.formatTimestamp,
 * with the given context.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import eu.torveren.client4jira.lib.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Formats a timestamp column as text
 */
public class TimeViewBinder implements ViewBinder {

	private final ArrayList<Integer> viewIds = new ArrayList<Integer>();
	private final Context context;
	
	public TimeViewBinder(Context context, Integer... viewId) {
		viewIds.addAll(Arrays.asList(viewId));
		this.context = context;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Unlisted views return false, so a chain moves on to the next binder.
		if (!viewIds.contains(view.getId())) {
			return false;
		}
		if (view instanceof TextView) {
			TextView vv = (TextView) view;
			Long d = cursor.getLong(columnIndex);
			if(d == null) {
				vv.setText(" ");
			} else {
				// The raw long from the column is passed as is; the output format is chosen by
				// AppUtils.formatTimestamp.
				vv.setText(AppUtils.formatTimestamp(context, d));
			}
			return true;
		}			
		return false;
	}

}
