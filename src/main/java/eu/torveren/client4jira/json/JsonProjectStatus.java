/*
 * Named server object carrying a list of statuses, which starts empty.
 */
package eu.torveren.client4jira.json;

import java.util.ArrayList;
import java.util.Collection;

public class JsonProjectStatus extends AbstractJiraJsonObject {

    public Collection<JsonStatus> statuses = new ArrayList<JsonStatus>();
}
