/*
 * Link-issue-type table's content URI; its markers add account_id, jira_id, name and url columns
 * in SqlUtils.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class LinkIssueTypeTable implements IdentifiedTable, ExtendedSyncedTable {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/link_issue_type");

}
