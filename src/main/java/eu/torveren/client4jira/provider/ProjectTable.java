/*
 * Holds the provider URI for projects and carries the largest set of marker and column interfaces
 * among these tables.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Projects.
 */
public final class ProjectTable implements IdentifiedTable, NamedTable, DescribedTable, LastRefreshActivityColumns, AppDefaultColumns,
        DescribedUrlColumns, HiddenColumns, ProviderContract {
    /**
     * Shares the common authority with every table class; path segment project.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/project");
}
