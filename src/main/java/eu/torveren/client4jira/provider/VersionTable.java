/*
 * Holds the provider URI for versions and marks them as project scoped and described.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Versions.
 */
public final class VersionTable implements ProjectScopedTable, DescribedTable, DescribedUrlColumns, HiddenColumns, ProviderContract {
    /**
     * Shares the common authority; only the path segment differs.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/version");
}
