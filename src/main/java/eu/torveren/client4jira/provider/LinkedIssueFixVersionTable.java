package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Relation table linking issues with fix versions.
 */
public final class LinkedIssueFixVersionTable implements LinkTable {
    /**
     * Authority must match JiraClientProvider; the path selects issue-fix-version links.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/link_issue_fix_version");
}
