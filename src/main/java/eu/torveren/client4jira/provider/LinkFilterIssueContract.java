/*
 * Holds the provider content URI for the table that links filters to issues.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class LinkFilterIssueContract implements LinkTable {
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/link_filter_issue");
}
