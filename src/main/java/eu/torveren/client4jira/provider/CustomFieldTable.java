/*
 * Custom-field table's content URI; its markers add account_id, jira_id and name columns through
 * SqlUtils.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class CustomFieldTable implements IdentifiedTable, SyncedTable {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/custom_field");
}
