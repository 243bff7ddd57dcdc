/*
 * Comment-template table's content URI; only BaseColumns is declared, so SqlUtils.createTableSql
 * emits just the _id column.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class CommentTemplateTable implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/comment_template");

}
