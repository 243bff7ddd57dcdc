/*
 * A link type with its outward and inward descriptions. The id is parsed from self.
 */
package eu.torveren.client4jira.json;

public class JsonIssueLinkType extends AbstractJiraJsonParseIdObject {

    public String outward;
    public String inward;
}
