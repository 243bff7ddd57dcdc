package eu.torveren.client4jira.json.internal;

/**
 * One default launch screen: its type and the server ids of the shown item and project.
 */
public class DefaultViewPref {
    public String serverUrl;
    public String type;
    /**
     * The ids are boxed Longs, so absent values stay null instead of 0.
     */
    public Long jiraId;
    public Long localId;
    public Long projectId;
    public boolean account;
}
