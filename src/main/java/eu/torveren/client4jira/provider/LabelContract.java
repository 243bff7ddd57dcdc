/*
 * Holds the content URI for label rows in the app's provider, plus the BaseColumns id names.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class LabelContract implements BaseColumns, IdentifiedTable {
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/label");
}
