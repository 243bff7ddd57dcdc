/*
 * Holds the provider URI for users and marks them as identified and named.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Users.
 */
public final class UserTable implements IdentifiedTable, NamedTable, JiraIdColumns {
    /**
     * Same authority; path segment user.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/user");
}
