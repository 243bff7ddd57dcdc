/*
 * A priority with icon URL and status colour. The id is parsed from self.
 */
package eu.torveren.client4jira.json;

public class JsonPriority extends AbstractJiraJsonParseIdObject {

    public String iconUrl;
    public String statusColor;
}
