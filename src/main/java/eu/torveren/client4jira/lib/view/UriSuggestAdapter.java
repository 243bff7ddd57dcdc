/*
 * Holds JiraOption suggestions read from a content provider. Its UriSuggestFilter runs the query
 * and fills this adapter.
 */
package eu.torveren.client4jira.lib.view;

import android.content.Context;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import eu.torveren.client4jira.lib.JiraOption;

public class UriSuggestAdapter extends ArrayAdapter<JiraOption> {

	final Filter filter;

	public UriSuggestAdapter(Context context, int textViewResourceId,
			Uri uri, String selection, String displayValueField,
			String valueField, String order, int args, String queryPlaceholder) {
		super(context, textViewResourceId);
		// A null placeholder becomes "%s", so the typed text is passed unchanged.
		filter = new UriSuggestFilter(this, context.getContentResolver(), uri,
				selection, displayValueField, valueField, order, args,
				queryPlaceholder == null ? "%s" : queryPlaceholder);
	}

	@Override
	public Filter getFilter() {
		return filter != null ? filter : super.getFilter();
	}

}
