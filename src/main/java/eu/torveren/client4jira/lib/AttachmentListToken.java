/*
 * Captures the generic type List<JsonAttachment> so Gson can read a JSON array into that list.
 */
package eu.torveren.client4jira.lib;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.JsonAttachment;

import java.util.List;

class AttachmentListToken extends TypeToken<List<JsonAttachment>> {
    final JiraRestClient owner;
    AttachmentListToken(JiraRestClient owner) {
        this.owner = owner;
    }
}
