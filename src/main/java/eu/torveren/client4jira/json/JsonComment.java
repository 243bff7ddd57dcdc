package eu.torveren.client4jira.json;

import java.util.Calendar;

/**
 * Call parseId after parsing, since its id comes from the self URL.
 */
public class JsonComment extends AbstractJiraJsonParseIdObject {
    public JsonUser author;
    public JsonUser updateAuthor;
    /**
     * Body text in server markup; renderedBody is the HTML form of the same text.
     */
    public String body;  // The body of the comment in jira markup
    public String renderedBody; //The rendered version of the comment in HTML
    public Calendar created;
    public Calendar updated;
}
