/*
 * Binds a URI-string column to the listed ImageViews, loading the image from the URI or clearing
 * the view when the value is null or blank.
 */
package eu.torveren.client4jira.lib.adapters;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter.ViewBinder;

import eu.torveren.client4jira.lib.JiraLog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows an image from the URI in the column, or clears the view when it is empty.
 */
public class ImageViewBinder2 implements ViewBinder {

	private final ArrayList<Integer> viewIds = new ArrayList<Integer>();

	public ImageViewBinder2(Integer... viewId) {
		viewIds.addAll(Arrays.asList(viewId));
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Only listed view ids are handled; false hands other views to the next binder.
		if (!viewIds.contains(view.getId())) {
			return false;
		}
		if (view instanceof ImageView) {
			String b = cursor.getString(columnIndex);
			// Whitespace-only values count as empty, so "  " clears the image instead of being
			// parsed as a URI.
			if (b != null && b.trim().length()!=0) {
				try {
					((ImageView) view).setImageURI(Uri.parse(b));
				} catch (Exception e) {
					// Load errors are logged and swallowed, so one bad URI does not break binding
					// of the rest of the list.
					JiraLog.errorWithThrowable("Failed to display image", e);
				}
			} else {
				((ImageView)view).setImageDrawable(null);
			}
			// True is returned even when loading failed, so the adapter does not try to bind the
			// image itself.
			return true;
		}
		return false;
	}

}
