/*
 * Assignable-user table's content URI; its markers add project_id and user_id columns, plus their
 * foreign keys, in SqlUtils.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class AssignableUserTable implements BaseColumns, ProjectScopedTable, WatchableTable {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/assignable_user");

}
