/*
 * Fetches suggestions for the typed text from a server URL on the filter's worker thread, wraps
 * each JSON object in an IssueSuggestion and hands the list to UserSuggestAdapter on the UI
 * thread. The answer is read as a bare array, or as the arrayKey member of an object when arrayKey
 * is set. The adapter's setUrl can swap url between filterings, while the three key fields stay
 * fixed.
 */
package eu.torveren.client4jira.lib.view;

import android.widget.Filter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the server for the items matching the typed text and turns each into an IssueSuggestion,
 * whose value is what picking it inserts.
 */
public class UserSuggestFilter extends Filter {

	final UserSuggestAdapter adapter;
	final JiraRestClient jira;
	/**
	 * Not final because UserSuggestAdapter.setUrl replaces it, and the next performFiltering uses
	 * the new value.
	 */
	String url;
	final String displayKey;
	final String valueKey;
	final String idKey;
	final String arrayKey;

	public UserSuggestFilter(UserSuggestAdapter adapter, String url, String displayKey,
			String valueKey, String idKey, String arrayKey, JiraRestClient jira) {
		this.adapter = adapter;
		this.url = url;
		this.displayKey = displayKey;
		this.valueKey = valueKey;
		this.idKey = idKey;
		this.arrayKey = arrayKey;
		this.jira = jira;
	}

	@Override
	public CharSequence convertResultToString(Object resultValue) {
		// Picking a row inserts getValue, which can differ from the toString display text.
		return ((IssueSuggestion) resultValue).getValue();
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults res = new FilterResults();
		// A null constraint skips the request and returns a result with count 0.
		if (constraint != null) {
			try {
				JsonArray array = arrayKey == null ? jira.fetchJsonArray(url, constraint)
						: jira.fetchJsonObject(url, constraint).getAsJsonArray(arrayKey);
				List<IssueSuggestion> items = new ArrayList<IssueSuggestion>();
				for (JsonElement item : array) {
					items.add(new IssueSuggestion(item.getAsJsonObject(), displayKey, valueKey,
							idKey));
				}
				res.values = items;
				res.count = items.size();
			}
			catch (Exception e) {
				// Network failures leave the result empty, so the list is just cleared.
				JiraLog.errorWithThrowable("Failed to fetch autocomplete items", e);
			}
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		adapter.clear();
		if (results.count > 0) {
			adapter.addAll((List<IssueSuggestion>) results.values);
			adapter.notifyDataSetChanged();
		}
		else {
			adapter.notifyDataSetInvalidated();
		}
	}

}
