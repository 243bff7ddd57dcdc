/*
 * Captures the generic type List<JsonResolution> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonResolution;

import java.util.List;

class ResolutionListToken extends TypeToken<List<JsonResolution>> {
    final JiraRestClient owner;
    ResolutionListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
