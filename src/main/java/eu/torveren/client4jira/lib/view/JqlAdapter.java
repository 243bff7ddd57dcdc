/*
 * Provides a string adapter for JQL suggestions. Its list is filled by a JqlFilter built from the
 * Jira client and autocomplete data. Rows use the standard ArrayAdapter view, recolored black
 * unless the dark theme is active.
 */
package eu.torveren.client4jira.lib.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.TextView;

import eu.torveren.client4jira.json.JqlAutocompleteData;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraRestClient;

import java.util.regex.Pattern;

public class JqlAdapter extends ArrayAdapter<String> {

	final Filter filter;
	private final AutoCompleteTextView textView;
	private final int textColor;
	private final boolean applyTextColor;

	/**
	 * Matches a run of characters with no spaces or quotes, or a whole double- or single-quoted
	 * string. For example, summary ~ "foo bar" yields summary, ~ and "foo bar".
	 */
	Pattern tokenPattern = Pattern.compile("[^\\s\"\']+|\"[^\"]*\"|\'[^\']*\'");

	public JqlAdapter(Context context, int textViewResourceId,
			AutoCompleteTextView textView, JiraRestClient jira, JqlAutocompleteData data) {
		super(context, textViewResourceId);
		this.textView = textView;
		filter = new JqlFilter(this, jira, data);
		// Outside the dark theme, rows are drawn with black text
		if (!AppUtils.isDarkTheme(context)) {
			applyTextColor = true;
			textColor = context.getResources().getColor(
					android.R.color.black);
		}
		else {
			// The color stays 0 and is never applied, because applyTextColor is false.
			textColor = 0;
			applyTextColor = false;
		}
	}

	@Override
	public Filter getFilter() {
		return filter != null ? filter : super.getFilter();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (applyTextColor) {
			// The cast expects the row layout's root to be a TextView.
			TextView tv = (TextView) v;
			tv.setTextColor(textColor);
		}
		return v;
	}

}
