/*
 * Shows the column text in the listed TextViews, in bold when the row's "updated" time is not
 * earlier than its "viewed" time.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.View;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Make the summary string bold if the issue or comment is not viewed yet.
 */
public class SummaryViewBinder implements ViewBinder {

	private final ArrayList<Integer> viewIds = new ArrayList<Integer>();
	private final Context context;

	public SummaryViewBinder(Context context, Integer... viewId) {
		this.context = context;
		viewIds.addAll(Arrays.asList(viewId));
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Views outside the id list return false so other binders can handle them.
		if (!viewIds.contains(view.getId())) {
			return false;
		}
		if (view instanceof TextView) {
			TextView vv = (TextView) view;
			String s = cursor.getString(columnIndex);
			if (isUpdated(cursor)) {
				// "<" is escaped before the text is wrapped in <b>, so a summary like "a<b" is
				// shown literally instead of being parsed as a tag.
				vv.setText(Html.fromHtml("<b>"
						+ s.replaceAll("<", "&lt;") + "</b>"));
			} else {
				vv.setText(s);
			}
			return true;
		}
		return false;
	}

	/**
	 * Needs "updated" and "viewed" columns in the cursor. Equal values count as updated:
	 * updated=1000 and viewed=1000 gives true, while viewed=1001 gives false.
	 */
	protected boolean isUpdated(Cursor cursor) {
		Long updated = cursor.getLong(cursor.getColumnIndex("updated"));
		Long viewed = cursor.getLong(cursor.getColumnIndex("viewed"));
		return updated >= viewed;
	}

}
