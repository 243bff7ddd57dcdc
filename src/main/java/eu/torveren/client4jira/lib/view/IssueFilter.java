/*
 * Turns typed text into issue suggestions. A Jira summary search runs on Filter's worker thread,
 * and the IssueAdapter is then rebuilt from the results on the UI thread. The search is limited to
 * the project key unless setProjectRestricted(false) was called. Each issue found becomes a JSON
 * object with id, key and summary, wrapped in an IssueSuggestion. Request and certificate failures
 * are logged and produce empty results.
 */
package eu.torveren.client4jira.lib.view;

import android.widget.Filter;

import com.google.gson.JsonObject;

import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.json.JsonSearchResult;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.UntrustedCertificateException;

import java.io.IOException;
import java.util.Collection;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class IssueFilter extends Filter {

	final IssueAdapter adapter;
	final JiraRestClient jira;
	private String projectKey;
	/**
	 * Searches start out limited to the given project.
	 */
	private boolean projectRestricted = true;

	public IssueFilter(IssueAdapter adapter, String projectKey,
			JiraRestClient jira) {
		super();
		this.adapter = adapter;
		this.jira = jira;
		this.projectKey = projectKey;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Filter#convertResultToString(java.lang.Object)
	 */
	@Override
	public CharSequence convertResultToString(Object resultValue) {
		// The suggestion's value, not its display text, is what is written into the field.
		return ((IssueSuggestion) resultValue).getValue();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Filter#performFiltering(java.lang.CharSequence)
	 */
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults res = new FilterResults();
		JiraLog.debug("Filtering constraint ", constraint);
		// A null constraint returns results with no values and a count of 0, which clears the
		// list.
		if (constraint != null) {
			try {
				// toString: only Android's own Filter.filter hands over a String; Robolectric's
				// passes the text as typed
				JsonSearchResult searchResult = jira.searchSummaries(
						projectRestricted ? projectKey : null, constraint.toString());
				res.values = searchResult.issues;
				res.count = searchResult.issues.size();
			}
			catch (UntrustedCertificateException e) {
				JiraLog.errorWithThrowable("Failed to fetch autocomplete items", e);
			}
			catch (HttpResponseException e) {
				JiraLog.errorWithThrowable("Failed to fetch autocomplete items", e);
			}
			catch (ClientProtocolException e) {
				JiraLog.errorWithThrowable("Failed to fetch autocomplete items", e);
			}
			catch (IOException e) {
				JiraLog.errorWithThrowable("Failed to fetch autocomplete items", e);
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
	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// The list is cleared first so old suggestions never mix with new ones.
		adapter.clear();
		if (results != null && results.values != null) {
			Collection<JsonIssue> items = (Collection<JsonIssue>) results.values;
			for (JsonIssue item : items) {
				JsonObject json = new JsonObject();
				json.addProperty("id", item.id);
				json.addProperty("key", item.key);
				json.addProperty("summary", item.fields.summary);
				adapter.add(new IssueSuggestion(json, "key",
						"summary", "key", true));
			}
			// A non-empty result refreshes the list. An empty or failed result falls through and
			// invalidates it.
			if (items.size() > 0) {
				adapter.notifyDataSetChanged();
				return;
			}
		}
		adapter.notifyDataSetInvalidated();
	}

	/**
	 * The new setting applies from the next filtering run.
	 */
	public void setProjectRestricted(boolean projectRestricted) {
		this.projectRestricted = projectRestricted;
	}

}
