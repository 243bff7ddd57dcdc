/*
 * Captures the generic type List<JqlAutocompleteField> so Gson can read a JSON array into that
 * typed list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JqlAutocompleteField;

import java.util.List;

class JqlAutocompleteFieldListToken extends TypeToken<List<JqlAutocompleteField>> {
    final JiraRestClient owner;
    JqlAutocompleteFieldListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
