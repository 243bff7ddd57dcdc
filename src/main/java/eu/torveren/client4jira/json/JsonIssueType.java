/*
 * An issue type with icon URL and subtask flag. The id is parsed from self.
 */
package eu.torveren.client4jira.json;

public class JsonIssueType extends AbstractJiraJsonParseIdObject {

    public String iconUrl;
    public boolean subtask;
}
