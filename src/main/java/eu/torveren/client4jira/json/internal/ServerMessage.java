package eu.torveren.client4jira.json.internal;

/**
 * One developer message from messages.json; date is "yyyy-MM-dd" so it sorts as text.
 */
public class ServerMessage {
    /**
     * Text order matches date order only with zero-padded month and day.
     */
    public String date;
    public String header;
    public String body;
}
