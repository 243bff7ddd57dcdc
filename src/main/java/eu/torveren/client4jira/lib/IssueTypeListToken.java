/*
 * Captures the generic type List<JsonIssueType> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonIssueType;

import java.util.List;

class IssueTypeListToken extends TypeToken<List<JsonIssueType>> {
    final JiraRestClient owner;
    IssueTypeListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
