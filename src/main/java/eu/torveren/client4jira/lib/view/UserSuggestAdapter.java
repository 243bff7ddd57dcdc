package eu.torveren.client4jira.lib.view;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import eu.torveren.client4jira.lib.JiraRestClient;

/**
 * Suggestions (users, labels) fetched from the server for the typed text by UserSuggestFilter.
 */
public class UserSuggestAdapter extends ArrayAdapter<IssueSuggestion> {

	final Filter filter;

	/**
	 * @param urlPrefix URL the typed text is appended to, relative to the REST root or absolute
	 * @param arrayKey the member of the answer object that holds the items; null when the answer
	 *            is the array itself
	 */
	public UserSuggestAdapter(Context context, int textViewResourceId, String urlPrefix,
			String displayKey, String valueKey, String idKey, String arrayKey, JiraRestClient jira) {
		super(context, textViewResourceId);
		filter = new UserSuggestFilter(this, urlPrefix, displayKey, valueKey, idKey, arrayKey,
				jira);
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	/**
	 * Affects only lookups started after this call. The cast holds because the constructor only
	 * creates a UserSuggestFilter.
	 */
	public void setUrl(String url) {
		((UserSuggestFilter) filter).url = url;
	}

}
