/*
 * Field metadata for editing: schema, name, required flag, operations, raw allowed values as a
 * JsonElement, and autocomplete URL.
 */
package eu.torveren.client4jira.json;

import com.google.gson.JsonElement;

import java.util.Collection;

public class JsonField {

    public JsonFieldSchema schema;
    public String name;
    public boolean required;
    public Collection<String> operations;
    public JsonElement allowedValues;
    public String autoCompleteUrl;
}
