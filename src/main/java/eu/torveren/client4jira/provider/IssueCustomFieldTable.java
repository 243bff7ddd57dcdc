/*
 * Issue custom-field table's content URI; besides _id, SqlUtils.createTableSql adds only an
 * issue_id column for it.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class IssueCustomFieldTable implements BaseColumns, LinkTable {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/issue_custom_field");


}
