/*
 * Shows issue suggestions in a two-line dropdown row, with the issue key above the summary. The
 * constructor builds an IssueFilter bound to this adapter, so search results are written back into
 * this adapter's list. setProjectRestricted is forwarded to that filter and affects its next
 * search.
 */
package eu.torveren.client4jira.lib.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.JiraRestClient;

public class IssueAdapter extends ArrayAdapter<IssueSuggestion> {

	final Filter filter;

	public IssueAdapter(Context context, int textViewResourceId,
			String projectKey, JiraRestClient jira) {
		super(context, textViewResourceId);
		filter = new IssueFilter(this, projectKey, jira);
	}

	@Override
	public Filter getFilter() {
		// The constructor always assigns the filter; the super fallback is used only if the field
		// is null.
		return filter != null ? filter : super.getFilter();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled row is reused, and a row is inflated only when none is supplied.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(
					R.layout.simple_dropdown_item_2line_small, null);
		}

		TextView textView1 = (TextView) convertView
				.findViewById(android.R.id.text1);
		TextView textView2 = (TextView) convertView
				.findViewById(android.R.id.text2);

		IssueSuggestion item = getItem(position);
		// Items built by IssueFilter always carry both the "key" and "summary" properties read
		// here.
		textView1.setText(item.getJson().get("key").getAsString());
		textView2.setText(item.getJson().get("summary").getAsString());

		return convertView;
	}

	public void setProjectRestricted(boolean projectRestricted) {
		((IssueFilter)filter).setProjectRestricted(projectRestricted);
	}

}
