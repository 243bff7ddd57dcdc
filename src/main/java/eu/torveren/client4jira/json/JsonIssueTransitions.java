/*
 * Wraps the list of transitions that the server returns for an issue.
 */
package eu.torveren.client4jira.json;

import java.util.List;

public class JsonIssueTransitions {
    public List<JsonTransition> transitions;
}
