/*
 * Captures the generic type List<JsonStatus> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonStatus;

import java.util.List;

class StatusListAltToken extends TypeToken<List<JsonStatus>> {
    final JiraRestClient owner;
    StatusListAltToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
