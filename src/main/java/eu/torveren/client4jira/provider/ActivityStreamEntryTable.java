/*
 * Activity-stream entry table's content URI; its markers give account_id, issue_id, project_id and
 * jira_id columns in SqlUtils.createTableSql.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class ActivityStreamEntryTable implements IdentifiedTable, LinkTable, ProjectScopedTable, JiraIdColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/activity_stream_entry");

}
