/*
 * History table's content URI; its markers add issue_id and jira_id columns in
 * SqlUtils.createTableSql.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class HistoryTable implements LinkTable, JiraIdColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/history");

}
