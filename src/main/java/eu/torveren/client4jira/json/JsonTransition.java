/*
 * A transition with its target status and its fields keyed by string.
 */
package eu.torveren.client4jira.json;

import java.util.Map;

public class JsonTransition extends AbstractJiraJsonObject {

    public JsonStatus to;
    public Map<String, JsonField> fields;
}
