/*
 * Issue-type table's content URI; its markers add account_id, download-tracking and described-URL
 * columns through SqlUtils.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

public final class IssueTypeTable implements IdentifiedTable, NamedTable, DescribedUrlColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/issue_type");

}
