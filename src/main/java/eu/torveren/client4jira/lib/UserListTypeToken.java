/*
 * Gson TypeToken subclass that keeps the generic List<JsonUser> type at runtime; it also stores an
 * owner client.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonUser;

import java.util.List;

class UserListTypeToken extends TypeToken<List<JsonUser>> {
    final JiraRestClient owner;

    UserListTypeToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
