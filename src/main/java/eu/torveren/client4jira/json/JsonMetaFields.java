/*
 * Maps string keys to field metadata used for editing.
 */
package eu.torveren.client4jira.json;

import java.util.Map;

public class JsonMetaFields {
    public Map<String, JsonField> fields;
}
