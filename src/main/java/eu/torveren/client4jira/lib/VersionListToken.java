/*
 * Captures the generic type List<JsonVersion> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonVersion;

import java.util.List;

class VersionListToken extends TypeToken<List<JsonVersion>> {
    final JiraRestClient owner;
    VersionListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
