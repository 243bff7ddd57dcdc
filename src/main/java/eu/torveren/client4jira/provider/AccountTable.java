/*
 * Account table's content URI; as a schema class it adds last_refresh_activity and last_refresh
 * columns through SqlUtils.createTableSql.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AccountTable implements BaseColumns, LastRefreshActivityColumns, ProviderContract {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/account");
}
