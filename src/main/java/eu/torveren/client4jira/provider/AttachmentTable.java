/*
 * Attachment table's URI; its markers add issue_id, user_id, download-tracking and jira_id columns
 * in SqlUtils.createTableSql.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class AttachmentTable implements LinkTable, WatchableTable, NamedTable, JiraIdColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/attachment");

}
