/*
 * One activity stream filter, with its key, names and selectable options.
 */
package eu.torveren.client4jira.json;

import java.util.List;

public class ActivityStreamFilter {

    public String key;
    public String name;
    public String applinkName;
    public List<ActivityStreamOption> options;
}
