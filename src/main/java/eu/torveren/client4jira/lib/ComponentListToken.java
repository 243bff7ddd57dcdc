/*
 * Captures the generic type List<JsonComponent> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonComponent;

import java.util.List;

class ComponentListToken extends TypeToken<List<JsonComponent>> {
    final JiraRestClient owner;
    ComponentListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
