package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Relation table linking issues with labels.
 */
public final class LinkedIssueLabelTable implements LinkTable {
    /**
     * Authority must match JiraClientProvider; the path selects issue-label links.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/link_issue_label");
}
