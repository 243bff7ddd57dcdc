/*
 * Issue table's content URI; markers add account, project, star, described-URL and last_refresh
 * columns in SqlUtils.createTableSql.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class IssueTable implements IdentifiedTable, ProjectScopedTable, DescribedTable, DescribedUrlColumns, ProviderContract {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/issue");

}
