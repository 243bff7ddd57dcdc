/*
 * A resolution with its icon URL. The id is parsed from self.
 */
package eu.torveren.client4jira.json;

public class JsonResolution extends AbstractJiraJsonParseIdObject {

    public String iconUrl;
}
