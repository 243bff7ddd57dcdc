/*
 * Captures the generic type List<JsonFilter> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonFilter;

import java.util.List;

class FilterListToken extends TypeToken<List<JsonFilter>> {
    final JiraRestClient owner;
    FilterListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
