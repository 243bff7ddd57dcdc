/*
 * One change history entry: its author and time, and the changed items, each held as a string map.
 */
package eu.torveren.client4jira.json;

import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

public class JsonChangelogRecord {
    public long id;
    public JsonUser author;
    public Calendar created;
    public Collection<Map<String, String>> items;
}
