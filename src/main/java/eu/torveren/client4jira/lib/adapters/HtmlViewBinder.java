/*
 * Shows an HTML column as plain text in the listed TextViews by parsing the markup and keeping
 * only the text.
 */
package eu.torveren.client4jira.lib.adapters;

import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class HtmlViewBinder implements ViewBinder {

	private final ArrayList<Integer> viewIds = new ArrayList<Integer>();

	public HtmlViewBinder(Integer... viewId) {
		viewIds.addAll(Arrays.asList(viewId));
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Views not in the id list return false, so other binders or the adapter bind them.
		if (!viewIds.contains(view.getId())) {
			return false;
		}
		if (view instanceof TextView) {
			TextView vv = (TextView) view;
			String s = cursor.getString(columnIndex);
			// A null column still sets text, a single space, so a recycled row view does not keep
			// the previous row's value.
			if (s == null) {
				vv.setText(" ");
			} else {
				// toString() drops all formatting spans, so "<b>Fix</b>" is shown as plain "Fix".
				vv.setText(Html.fromHtml(s).toString(), TextView.BufferType.NORMAL);
			}
			return true;
		}
		return false;
	}

}
