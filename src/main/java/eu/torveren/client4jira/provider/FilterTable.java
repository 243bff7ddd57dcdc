/*
 * Filter table's content URI, which the sync adapter queries; markers add account, project, star,
 * app_default, URL, hidden and refresh columns.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class FilterTable implements IdentifiedTable, ProjectScopedTable, DescribedTable, AppDefaultColumns, DescribedUrlColumns, HiddenColumns, ProviderContract {
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/filter");

}
