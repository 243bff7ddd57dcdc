/*
 * Holds the provider URI for worklog items and marks them as link and watchable.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Worklog items.
 */
public final class WorklogTable implements LinkTable, WatchableTable, JiraIdColumns {
    /**
     * Same authority; path segment worklog.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/worklog");
}
