/*
 * Holds the provider content URI for the table that links issues to the versions they affect.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class LinkIssueAffectsVersionContract implements LinkTable {
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/link_issue_affects_version");
}
