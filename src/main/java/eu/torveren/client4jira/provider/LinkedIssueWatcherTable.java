/*
 * Holds the provider URI for issue–watcher links and marks it as both link and watchable table.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Relation table linking issues with watchers.
 */
public final class LinkedIssueWatcherTable implements LinkTable, WatchableTable {
    /**
     * Only the final path segment separates it from the sibling URIs.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/link_issue_watcher");
}
