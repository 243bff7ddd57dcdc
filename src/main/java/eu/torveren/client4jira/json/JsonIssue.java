/*
 * An issue with its key, typed fields, rendered fields and changelog. Extra custom field values go
 * into a separate map keyed by string. That map is final, created empty and keeps insertion order,
 * so code adds to it rather than replacing it.
 */
package eu.torveren.client4jira.json;

import com.google.gson.JsonElement;

import eu.torveren.client4jira.json.issue.JsonIssueFields;
import eu.torveren.client4jira.json.issue.JsonRenderedFields;

import java.util.LinkedHashMap;
import java.util.Map;

public class JsonIssue extends AbstractJiraJsonObject {

    public JsonIssueFields fields;
    public JsonRenderedFields renderedFields;
    public final Map<String, JsonElement> customFields = new LinkedHashMap<String, JsonElement>();
    public String key;
    public JsonChangelog changelog;
}
