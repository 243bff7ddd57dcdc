package eu.torveren.client4jira.json;

/**
 * A JQL autocomplete entry that pairs a raw value with its display text.
 */
public class JqlAutocompleteField {
    public String value;
    public String displayValue;
}
