/*
 * Turns an issue JSON object into a JsonIssue through its own Gson, which reads Calendar and Date
 * with the Jira parsers. It then copies each field of the "fields" object whose key starts with
 * customfield_ into issue.customFields as the untouched JsonElement, so custom values of any shape
 * are kept.
 */
package eu.torveren.client4jira.json.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.json.type.JiraCalendarParser;
import eu.torveren.client4jira.json.type.JiraDateParser;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Reads an issue with the Jira date formats and keeps every customfield_* value raw in
 * customFields.
 */
public class IssueParser implements JsonDeserializer<JsonIssue> {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Calendar.class, new JiraCalendarParser())
            .registerTypeAdapter(Date.class, new JiraDateParser())
            .create();

    @Override
    public JsonIssue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        final JsonIssue issue = gson.fromJson(json, JsonIssue.class);
        final JsonElement fields = json.getAsJsonObject().get("fields");
        // A missing or JSON-null fields entry is not a JsonObject, so customFields stays as
        // parsed; customFields must already be a map after parsing, and for example
        // customfield_10010 is copied while summary is not.
        if (fields instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> field : fields.getAsJsonObject().entrySet()) {
                if (field.getKey().startsWith("customfield_")) {
                    issue.customFields.put(field.getKey(), field.getValue());
                }
            }
        }
        return issue;
    }
}
