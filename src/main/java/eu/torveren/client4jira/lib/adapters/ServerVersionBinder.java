/*
 * Marks the listed views for highlighting in dark red when the row's "server_version" column is
 * missing or has a major version below 5; the coloring itself is done by HighlightViewBinder.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.database.Cursor;

public class ServerVersionBinder extends HighlightViewBinder {

	public ServerVersionBinder(Context context, Integer... viewId) {
		super(context, android.R.color.holo_red_dark, viewId);
	}

	@Override
	protected boolean isHighlighted(Cursor cursor, int columnIndex) {
		// The version is read from its own column, whichever column the view is bound to.
		String s = cursor.getString(cursor.getColumnIndex("server_version"));
		boolean recommended = s != null;

		if (recommended) {
			int pos = s.indexOf(".");
			// "4.4.1" gives pos 1 and major 4, so it is highlighted; "5.2" is not. "6" has no dot
			// and ".5" has the dot at 0, so both stay recommended; null is always highlighted.
			if (pos > 0) {
				// A non-numeric major part such as "x.1" makes parseInt throw
				// NumberFormatException, which is not caught here.
				Integer major = Integer.parseInt(s.substring(0, pos));
				// major versions below 5 are not recommended
				recommended = major >= 5;
			}
		}

		return !recommended;
	}

}
