package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Issue comments, keyed by the _id and a Jira id.
 */
public final class CommentTable implements LinkTable, JiraIdColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/comment");

}
