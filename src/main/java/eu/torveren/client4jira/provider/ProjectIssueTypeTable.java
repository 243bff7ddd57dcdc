package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Relation table linking projects with issue types.
 */
public final class ProjectIssueTypeTable implements ProjectScopedTable {
    /**
     * Authority must match JiraClientProvider; the path selects project issue-type links.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/project_issue_type");
}
