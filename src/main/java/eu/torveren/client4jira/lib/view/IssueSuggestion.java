package eu.torveren.client4jira.lib.view;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Adapter item around a server JSON object: displayKey names the shown text, valueKey the text
 * put into the field (the shown text when null or when it is only a description line), idKey the
 * id submitted to the server.
 */
public class IssueSuggestion {

	private final JsonObject json;
	private final String displayKey;
	private final String valueKey;
	private final String idKey;
	private final boolean valueIsDescription;

	public IssueSuggestion(JsonObject json, String displayKey, String valueKey, String idKey) {
		this(json, displayKey, valueKey, idKey, false);
	}

	public IssueSuggestion(JsonObject json, String displayKey, String valueKey, String idKey, boolean valueIsDescription) {
		this.json = json;
		this.displayKey = displayKey;
		this.valueKey = valueKey;
		this.idKey = idKey;
		this.valueIsDescription = valueIsDescription;
	}

	public JsonObject getJson() {
		return json;
	}

	public String getValue() {
		// With valueIsDescription the value key only names a description line, so the shown text
		// is inserted instead.
		return getString(valueKey == null || valueIsDescription ? displayKey : valueKey);
	}

	public String getIdValue() {
		return getString(idKey);
	}

	private String getString(String key) {
		final JsonElement element = key == null ? null : json.get(key);
		// A null key, a missing member and JSON null all give null. Other primitive values become
		// strings.
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	@Override
	public String toString() {
		// The adapter shows this text. It is null when the display member is missing.
		return getString(displayKey);
	}
}
