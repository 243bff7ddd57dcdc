package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Relation table linking projects with status values.
 */
public final class ProjectStatusTable implements ProjectScopedTable {
    /**
     * Authority must match JiraClientProvider; the path selects project status links.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/project_status");
}
