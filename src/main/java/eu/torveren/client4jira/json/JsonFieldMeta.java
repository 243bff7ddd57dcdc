/*
 * Field descriptor with id, name, custom flag and schema.
 */
package eu.torveren.client4jira.json;

public class JsonFieldMeta {
    public String id;
    public String name;
    public boolean custom;
    public JsonFieldSchema schema;
}
