/*
 * Holds the list of filters parsed from an activity stream configuration.
 */
package eu.torveren.client4jira.json;

import java.util.List;

public class ActivityStreamConfig {
    public List<ActivityStreamFilter> filters;
}
