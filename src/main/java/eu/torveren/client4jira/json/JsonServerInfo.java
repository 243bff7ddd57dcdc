package eu.torveren.client4jira.json;

/**
 * Describes the information of a single JIRA server
 *
 */
public class JsonServerInfo {
    /**
     * Root URL of the server.
     */
    public String baseUrl;
    public String version;
    public String buildPartnerName;
    public String serverTitle;
}
