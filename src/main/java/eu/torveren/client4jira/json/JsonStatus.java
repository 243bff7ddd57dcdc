/*
 * A status with its icon URL. The id is parsed from self.
 */
package eu.torveren.client4jira.json;

public class JsonStatus extends AbstractJiraJsonParseIdObject {

    public String iconUrl;
}
