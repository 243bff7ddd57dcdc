/*
 * Holds the provider URI for issue-to-issue links and marks it as identified with JiraIdColumns.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Relation table linking issues.
 */
public final class LinkedIssuesTable implements IdentifiedTable, JiraIdColumns {
    /**
     * Shares the common authority; path segment linked_issues.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/linked_issues");
}
