/*
 * Project details that add components, versions and issue types to the summary. These collections
 * are final and start empty, so code fills them rather than assigning new ones.
 */
package eu.torveren.client4jira.json;

import java.util.ArrayList;
import java.util.Collection;

public class JsonProjectInfo extends JsonProjectHeader {
    public final Collection<JsonComponent> components = new ArrayList<JsonComponent>();
    public final Collection<JsonVersion> versions = new ArrayList<JsonVersion>();
    public final Collection<JsonIssueType> issueTypes = new ArrayList<JsonIssueType>();
}
