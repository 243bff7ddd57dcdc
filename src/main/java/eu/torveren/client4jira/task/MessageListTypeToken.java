/*
 * Captures the generic type List<ServerMessage> in a subclass so Gson can deserialize into it, and
 * holds the task passed in.
 */
package eu.torveren.client4jira.task;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.internal.ServerMessage;

import java.util.List;

class MessageListTypeToken extends TypeToken<List<ServerMessage>> {
    final MessageDownloadTask task;

    MessageListTypeToken(final MessageDownloadTask task) {
        super();
        this.task = task;
    }
}
