/*
 * Captures the generic type List<JsonPriority> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonPriority;

import java.util.List;

class PriorityListToken extends TypeToken<List<JsonPriority>> {
    final JiraRestClient owner;
    PriorityListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
