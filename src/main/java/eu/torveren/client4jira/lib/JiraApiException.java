/*
 * Checked exception holding a Jira API error body as a Gson JsonElement, which buildErrorMessage
 * flattens into one message.
 */
package eu.torveren.client4jira.lib;

import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class JiraApiException extends Exception {
	private JsonElement response;

	public JiraApiException(final JsonElement response) {
		this.response = response;
	}

	/**
	 * Expects an object body with an errorMessages array; for example ["A","B"] becomes "A\r\nB"
	 * once the trailing separator is trimmed.
	 */
	public String buildErrorMessage() {
		JsonObject responseJson = response.getAsJsonObject();
		JsonArray errorMessagesJson = responseJson.getAsJsonArray("errorMessages");

		StringBuilder errorMessagesBuilder = new StringBuilder();
		if (errorMessagesJson.size() > 0) {
			for (int i = 0; i < errorMessagesJson.size(); i++) {
				errorMessagesBuilder.append(errorMessagesJson.get(i).getAsString()).append("\r\n");
			}
		} else {
			// Reached only when errorMessages is empty; keys are dropped, so
			// {"summary":"required"} yields "required".
			for (Map.Entry<String, JsonElement> error : responseJson.getAsJsonObject("errors").entrySet()) {
				errorMessagesBuilder.append(error.getValue().getAsString()).append("\r\n");
			}
		}
		// remove the last '\r\n'
		if (errorMessagesBuilder.length() >= 2) {
			errorMessagesBuilder.delete(errorMessagesBuilder.length() - 2, errorMessagesBuilder.length());
		}
		return errorMessagesBuilder.toString();
	}

}
