package eu.torveren.client4jira.json.internal;

/**
 * A user or date condition of a local filter: the chosen option positions and up to two values.
 */
public class JsonLocalFilterItem {
    /**
     * Both positions read 0 when absent from the stored JSON.
     */
    public int position;
    public int position1;
    public String value;
    public String value1;
}
