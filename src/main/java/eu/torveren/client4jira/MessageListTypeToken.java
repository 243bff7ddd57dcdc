/*
 * Captures the generic type List of ServerMessage so that Gson can deserialize a JSON array into
 * that list type.
 */
package eu.torveren.client4jira;

import com.google.gson.reflect.TypeToken;

import eu.torveren.client4jira.json.internal.ServerMessage;

import java.util.List;

class MessageListTypeToken extends TypeToken<List<ServerMessage>> {
	final HtmlDisplay display;

	MessageListTypeToken(final HtmlDisplay display) {
		this.display = display;
	}
}
