/*
 * A saved filter with favourite flag, JQL query, and view and search URLs.
 */
package eu.torveren.client4jira.json;

public class JsonFilter extends AbstractJiraJsonObject {

    public boolean favourite;
    public String jql;
    public String viewUrl;
    public String searchUrl;
}
