/*
 * Captures the generic type List<JsonIssueLinkType> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonIssueLinkType;

import java.util.List;

class IssueLinkTypeListToken extends TypeToken<List<JsonIssueLinkType>> {
    final JiraRestClient owner;
    IssueLinkTypeListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
