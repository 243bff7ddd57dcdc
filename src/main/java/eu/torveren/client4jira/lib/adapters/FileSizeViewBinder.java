/*
 * Shows an integer byte-count column as a readable size, such as kilobytes or megabytes, in the
 * listed TextViews.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.format.Formatter;
import android.view.View;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Format file size
 */
public class FileSizeViewBinder implements ViewBinder {

	/**
	 * Ids of the views this binder claims; any other view is left to other binders or to the
	 * adapter default.
	 */
	private final ArrayList<Integer> viewIds = new ArrayList<Integer>();
	private final Context context;
	
	public FileSizeViewBinder(Context context, Integer... viewId) {
		viewIds.addAll(Arrays.asList(viewId));
		this.context = context;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Returning false lets the next binder in a chain, or the adapter, bind this view.
		if (!viewIds.contains(view.getId())) {
			return false;
		}
		if (view instanceof TextView) {
			TextView vv = (TextView) view;
			// The column is read as an int and widened to long for Formatter, which picks the unit
			// and the locale formatting from the context.
			Integer s = cursor.getInt(columnIndex);
			vv.setText(Formatter.formatFileSize(context, s));
			return true;
		}			
		// A listed view that is not a TextView is not bound here.
		return false;
	}

}
