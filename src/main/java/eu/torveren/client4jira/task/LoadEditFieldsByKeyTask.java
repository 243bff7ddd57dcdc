/*
 * Fetches the edit metadata for an existing issue in the background and hands its fields to the
 * calling screen. loadFields reads the issue key and account id from the local issue row, loads
 * that account's client and asks it for the edit meta. deliverFields then passes the field entries
 * to the context when it is an IssueEdit. A null id, a missing issue row or a failed request gives
 * a null result, and a null result is delivered as nothing.
 */
package eu.torveren.client4jira.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import eu.torveren.client4jira.IssueEdit;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.TaskCallback;
import eu.torveren.client4jira.json.JsonMetaFields;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.provider.IssueTable;

import java.io.IOException;

/**
 * Load the edit fields for a specific issue.
 */
public class LoadEditFieldsByKeyTask extends AsyncTask<Long, Void, JsonMetaFields> {

    private final Context context;

    public LoadEditFieldsByKeyTask(final Context ctx) {
        context = ctx;
    }

    @Override
    protected JsonMetaFields doInBackground(Long... params) {
        return loadFields(params);
    }

    protected JsonMetaFields loadFields(Long... params) {
        JsonMetaFields result = null;
        ContentResolver resolver = context.getContentResolver();
        // The first argument is the local issue row id and must be present.
        Long issueId = params[0];
        String issueKey = null;
        Long accountId = null;
        if (issueId != null) {
            Uri issueUri = ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId);
            Cursor c = resolver.query(issueUri, null, null, null, null);
            if (c.moveToFirst()) {
                issueKey = c.getString(c.getColumnIndex("key"));
                accountId = c.getLong(c.getColumnIndex("account_id"));
            }
            c.close();
        }
        if (issueKey != null) {
            JiraLog.debug("Account id: ", accountId);
            try {
                // Network and certificate failures are shown through the context when it is a
                // TaskCallback, and they leave the result null.
                result = AppUtils.loadAccount(context, resolver, accountId).getEditMeta(issueKey);
            } catch (IOException e) {
                reportError(e);
            } catch (UntrustedCertificateException e) {
                reportError(e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(JsonMetaFields result) {
        deliverFields(result);
    }

    protected void deliverFields(JsonMetaFields result) {
        // Called from onPostExecute or directly; nothing reaches the screen unless the result has
        // a field map.
        super.onPostExecute(result);
        if (context != null && context instanceof IssueEdit
                && result != null && result.fields != null) {
            ((IssueEdit) context).populateFields(result.fields.entrySet());
        }
    }

    private void reportError(Throwable e) {
        if (context != null && context instanceof TaskCallback) {
            ((TaskCallback) context).showError(R.string.err_issue_edit_fields, e.getMessage());
        }
    }
}
