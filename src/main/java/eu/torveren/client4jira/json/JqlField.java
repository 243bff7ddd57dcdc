/*
 * A JQL field with display name, sort and search flags, operators and types.
 */
package eu.torveren.client4jira.json;

import java.util.List;

public class JqlField {
    public String value;
    public String displayName;
    boolean auto;
    public boolean orderable;
    public boolean searchable;
    public List<String> operators;
    public List<String> types;
}
