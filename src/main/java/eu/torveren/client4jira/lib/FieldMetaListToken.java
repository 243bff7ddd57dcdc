/*
 * Captures the generic type List<JsonFieldMeta> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonFieldMeta;

import java.util.List;

class FieldMetaListToken extends TypeToken<List<JsonFieldMeta>> {
    final JiraRestClient owner;
    FieldMetaListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
