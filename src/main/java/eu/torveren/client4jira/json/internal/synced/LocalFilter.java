package eu.torveren.client4jira.json.internal.synced;

import eu.torveren.client4jira.json.internal.JsonLocalFilter2;

import java.util.HashSet;
import java.util.Set;

/**
 * A filter defined on the device, with its definition, JQL and the Jira id of its project.
 */
public class LocalFilter {
    public String name;
    public String description;
    public String jql;
    public JsonLocalFilter2 filterDefinition;
    public long projectId;
    /**
     * StarredStatus keeps Object's equals, so every added status stays a separate entry.
     */
    public Set<StarredStatus> stars = new HashSet<StarredStatus>();
}
