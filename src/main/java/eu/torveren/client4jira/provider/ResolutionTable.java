/*
 * Holds the provider URI for resolutions and marks them as identified, named and ordered.
 */
package eu.torveren.client4jira.provider;

import android.net.Uri;

/**
 * Resolution values.
 */
public final class ResolutionTable implements IdentifiedTable, NamedTable, OrderedTable, DescribedUrlColumns {
    /**
     * Shares the common authority; only the path segment differs.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider/resolution");
}
