/*
 * Creates or updates a saved filter on the server, mirrors the returned filter into the local
 * filter table, clears the filter's issue links and starts a filter sync to refill them. Returns 0
 * on success. Returns 2 on API or other failures, or when no remote object is set. Returns 3 when
 * the server certificate is untrusted, after storing the certificates.
 */
package eu.torveren.client4jira.task;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.AbstractJsonTask;
import eu.torveren.client4jira.json.JsonFilter;
import eu.torveren.client4jira.lib.JiraApiException;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.LinkFilterIssueContract;
import eu.torveren.client4jira.provider.SqlUtils;

public class SaveFilterTask extends AbstractJsonTask<Long> {

    private final String filterName;
    private final String description;
    private final long jiraId;
    private final String jql;

    public SaveFilterTask(final Context context, final long accountId, final long jiraId, final String filterName, final String description, final String jql) {
        super(context, accountId);
        this.filterName = filterName;
        this.description = description;
        this.jiraId = jiraId;
        this.jql = jql;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_jql_filter_save_failed;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.jql_filter_save_progress;
    }

    protected Integer doInBackground(Long... params) {
        // params[0] is the local filter row id, and 0 means no local row exists yet.
        long localFilterId = params[0];
        int result = 0;
        if (jira != null) {
            try {
                // The local row is filled from the filter the server returns, not from the
                // constructor arguments.
                final JsonFilter filter = jira.createFilter(jiraId, filterName, description, jql);
                final ContentValues values = new ContentValues();
                values.put("account_id", accountId);
                values.put("description", filter.description);
                values.put("name", filter.name);
                values.put("jira_id", filter.id);
                values.put("url", filter.self);
                values.put("favorite", filter.favourite);
                values.put("jql", filter.jql);
                values.put("local", false);

                if (localFilterId == 0) {
                    final Uri newValue = getContext().getContentResolver().insert(FilterTable.CONTENT_URI, values);
                    // The new row id is parsed from the inserted URI so that the link delete and
                    // the sync below target it.
                    localFilterId = ContentUris.parseId(newValue);
                } else {
                    final Uri uri = ContentUris.withAppendedId(FilterTable.CONTENT_URI, localFilterId);
                    getContext().getContentResolver().update(uri, values, null, null);
                }
                // Old filter-issue links are cleared for both new and existing rows; the sync
                // started next fills them again.
                getContext().getContentResolver().delete(LinkFilterIssueContract.CONTENT_URI, "filter_id=?", SqlUtils.idArgs(localFilterId));

                // sync filter to obtain issues
                SyncManager.startFilterSync(getContext().getApplicationContext(), localFilterId);
            } catch (final JiraApiException e) {
                // API errors keep the server's message in errorMessage, while other exceptions go
                // through syncError instead.
                errorMessage = e.buildErrorMessage();
                result = 2;
            } catch (final UntrustedCertificateException e) {
                result = 3;
                setWrongCerts(e.getCertificates());
            } catch (final Exception e) {
                syncError(e);
                result = 2;
            }
        } else {
            result = 2;
        }

        return result;
    }
}
