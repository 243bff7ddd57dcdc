/*
 * A JQL function with display name, list flag and the types it applies to.
 */
package eu.torveren.client4jira.json;

import java.util.Set;

public class JqlFunction {
    public String value;
    public String displayName;
    public boolean isList;
    public Set<String> types;
}
