/*
 * Carries the parameters of one JQL-based sync to JqlSyncTask and serves as the key in
 * SyncManager's active-request set. Equality and hash use dataUri alone, and all other fields,
 * dataId included, are ignored. So the one-argument constructor builds a valid lookup key, and two
 * requests with the same dataUri count as one.
 */
package eu.torveren.client4jira.lib.reload;

import android.net.Uri;

public class SyncRequest {

    Uri dataUri;
    long accountId;
    long dataId;
    Uri issuesUri;
    String filterColumn;
    Uri refreshUri;

    public SyncRequest(Uri dataUri, long accountId, long dataId, Uri issuesUri, String filterColumn, Uri refreshUri) {
        this.dataUri = dataUri;
        this.accountId = accountId;
        this.dataId = dataId;
        this.issuesUri = issuesUri;
        this.filterColumn = filterColumn;
        this.refreshUri = refreshUri;
    }

    public SyncRequest(Uri dataUri) {
        this.dataUri = dataUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SyncRequest that = (SyncRequest) o;

        if (!dataUri.equals(that.dataUri)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, which is required for lookups in the HashSet-backed
        // active-request set.
        return dataUri.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SyncJqlData{");
        sb.append("dataUri=").append(dataUri);
        sb.append('}');
        return sb.toString();
    }
}
