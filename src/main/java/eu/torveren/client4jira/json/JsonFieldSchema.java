/*
 * Type description of a field, including its custom type and custom id.
 */
package eu.torveren.client4jira.json;

public class JsonFieldSchema {
    public String type;
    public String system;
    public String items;
    public String custom;
    public Long customId;
}
