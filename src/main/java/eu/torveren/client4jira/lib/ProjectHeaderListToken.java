/*
 * Captures the generic type List<JsonProjectHeader> so Gson can read a JSON array into that typed
 * list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonProjectHeader;

import java.util.List;

class ProjectHeaderListToken extends TypeToken<List<JsonProjectHeader>> {
    final JiraRestClient owner;
    ProjectHeaderListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
