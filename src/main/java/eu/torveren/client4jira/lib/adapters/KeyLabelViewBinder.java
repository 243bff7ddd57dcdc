/*
 * Writes the column text into the listed TextViews with a prefix taken from the row's "key" and
 * "local" columns, so the cursor must include both.
 */
package eu.torveren.client4jira.lib.adapters;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Prefixes the text with the item key, or with "@" for local items without a key
 */
public class KeyLabelViewBinder implements ViewBinder {

	private final ArrayList<Integer> viewIds = new ArrayList<Integer>();

	public KeyLabelViewBinder(Integer... viewId) {
		viewIds.addAll(Arrays.asList(viewId));
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Unlisted views return false and are left to other binders.
		if (!viewIds.contains(view.getId())) {
			return false;
		}
		if (view instanceof TextView) {
			TextView vv = (TextView) view;
			String key = cursor.getString(cursor.getColumnIndex("key"));
			// Without a key, "local" decides: 0 shows the bare text and any other value shows "@:
			// text".
			if(key == null) {
				if(cursor.getShort(cursor.getColumnIndex("local")) == 0) {
					vv.setText(cursor.getString(columnIndex));
				} else {
					vv.setText("@: " + cursor.getString(columnIndex));
				}
			} else {
				// With key "ABC-12" and text "Crash", the view shows "ABC-12: Crash".
				vv.setText(key + ": " + cursor.getString(columnIndex));
			}
			return true;
		}			
		return false;
	}


}
