package eu.torveren.client4jira.lib.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.google.gson.JsonObject;

/**
 * Fixed list of JSON items (link types, watchers), each shown by its display key.
 */
public class LinkTypeAdapter extends ArrayAdapter<IssueSuggestion> {

	private final String displayKey;
	private final String valueKey;
	private final String idKey;

	public LinkTypeAdapter(Context context, int textViewResourceId, String displayKey,
			String valueKey, String idKey) {
		super(context, textViewResourceId);
		this.displayKey = displayKey;
		this.valueKey = valueKey;
		this.idKey = idKey;
	}

	public void addItem(JsonObject json) {
		// Every item shares the adapter's keys. valueIsDescription stays false, so the value key
		// is used whenever it is set.
		add(new IssueSuggestion(json, displayKey, valueKey, idKey));
	}

}
