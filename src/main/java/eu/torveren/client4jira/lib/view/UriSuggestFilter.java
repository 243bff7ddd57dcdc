/*
 * Queries a content provider with the typed text and turns each row into a JiraOption. The text is
 * inserted into queryFormat, and the same string fills every one of the argCount selection
 * arguments. Column indexes are looked up on the first query and cached in fields, so later
 * queries must return the same column layout. Results are handed to the UriSuggestAdapter on the
 * UI thread, and an option's value is the text the field receives.
 */
package eu.torveren.client4jira.lib.view;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Filter;

import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraOption;

import java.util.LinkedList;
import java.util.List;

public class UriSuggestFilter extends Filter {

	final UriSuggestAdapter adapter;
	final ContentResolver contentResolver;
	final Uri uri;
	final String selection;
	final String displayColumnName;
	final String valueColumnName;
	final String orderBy;
	private final String queryFormat;

	/**
	 * -1 marks indexes that have not been looked up yet.
	 */
	int displayColumn = -1;
	int valueColumn = -1;
	int idColumn = -1;
	int jiraIdColumn = -1;

	private final int argCount;

	public UriSuggestFilter(UriSuggestAdapter adapter,
			ContentResolver contentResolver, Uri uri, String selection,
			String displayValue, String value, String orderBy, int args,
			String queryFormat) {
		super();
		this.adapter = adapter;
		this.contentResolver = contentResolver;
		this.uri = uri;
		this.selection = selection;
		displayColumnName = displayValue;
		// Without a separate value column, the display column also supplies the value.
		valueColumnName = value == null ? displayValue : value;
		this.orderBy = orderBy;
		argCount = args;
		this.queryFormat = queryFormat;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Filter#convertResultToString(java.lang.Object)
	 */
	@Override
	public CharSequence convertResultToString(Object resultValue) {
		return ((JiraOption) resultValue).value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
	 */
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults res = new FilterResults();
		JiraLog.verbose("Constraint: ", constraint);
		JiraLog.verbose("URI: ", uri);
		if (constraint != null) {
			Cursor cursor = null;
			try {
				// For example, a format of %%%s%% turns "ab" into %ab%, ready for a LIKE
				// selection.
				String query = String.format(queryFormat, constraint.toString());
				String[] args = new String[argCount];
				// With argCount 2 and the query %ab%, both selection arguments are %ab%.
				for (int i = 0; i < argCount; i++) {
					args[i] = query;
				}
				cursor = contentResolver.query(uri, null, selection, args,
						orderBy);

				List<JiraOption> items = new LinkedList<JiraOption>();
				// The lookup runs only while displayColumn is still -1, so it repeats on every
				// query if the display column is missing.
				if (displayColumn == -1) {
					displayColumn = cursor
							.getColumnIndex(displayColumnName);
					valueColumn = cursor.getColumnIndex(valueColumnName);
					idColumn = cursor.getColumnIndex("_id");
					jiraIdColumn = cursor.getColumnIndex("jira_id");
				}
				while (cursor.moveToNext()) {
					JiraOption o = new JiraOption();
					o.displayValue = cursor.getString(displayColumn);
					JiraLog.verbose("Adding ", cursor.getString(valueColumn));
					o.value = cursor.getString(valueColumn);
					o.id = cursor.getLong(idColumn);
					// jira_id is optional and read only when present, while _id is always read.
					if (jiraIdColumn > -1) {
						o.jiraId = cursor.getLong(jiraIdColumn);
					}
					items.add(o);
				}
				res.values = items;
				res.count = items.size();
				JiraLog.verbose("Count ", res.count);
			}
			finally {
				cursor.close();
			}
		}
		return res;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Filter#publishResults(java.lang.CharSequence,
	 * android.widget.Filter.FilterResults)
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected void publishResults(CharSequence constraint,
			android.widget.Filter.FilterResults results) {
		adapter.clear();
		// Items are added only when the count is positive; a null or empty result invalidates the
		// adapter.
		if (results != null && results.values != null && results.count > 0) {
			for (Object o : (List)results.values) {
				adapter.add((JiraOption) o);
			}
			JiraLog.verbose("Notify changed");
			adapter.notifyDataSetChanged();
		}
		else {
			JiraLog.verbose("Notify invalidated");
			adapter.notifyDataSetInvalidated();
		}
	}

}
