/*
 * Component table's content URI; markers add project, download, star, described-URL, hidden and
 * last_refresh columns in SqlUtils.createTableSql.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class ComponentTable implements ProjectScopedTable, NamedTable, DescribedTable, DescribedUrlColumns, HiddenColumns, ProviderContract {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/component");

}
