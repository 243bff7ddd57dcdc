/*
 * Fetches the create metadata for a project and issue type of one account in the background, then
 * hands its fields to the calling screen. The project id is resolved to the project key, and the
 * type id to the issue type's jira id, from the local tables before the account's client is asked.
 * Bad arguments and network or certificate failures are logged, and they are shown when the
 * context is a TaskCallback. A null or field-less result is also reported as an error when it is
 * delivered.
 */
package eu.torveren.client4jira.task;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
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
import eu.torveren.client4jira.provider.IssueTypeTable;
import eu.torveren.client4jira.provider.ProjectTable;

import java.io.IOException;

/**
 * Loads the edit meta fields, so we know what we need to edit. These are project and issue
 * type specific as well as account specific (since projects and types are specific to an account).
 * The result will be delivered to the IssueEdit activity.
 */
public class LoadEditFieldsTask extends AsyncTask<Long, Void, JsonMetaFields> {

    private final Context context;

    public LoadEditFieldsTask(final Context ctx) {
        context = ctx;
    }

    @Override
    protected JsonMetaFields doInBackground(Long... params) {
        return loadFields(params);
    }

    protected JsonMetaFields loadFields(Long... params) {
        JsonMetaFields result = null;
        try {
            // Arguments must be exactly account id, project id and issue type id, in that order;
            // any other count throws an OperationApplicationException, which is caught and
            // reported below.
            if (params.length == 3) {
                ContentResolver resolver = context.getContentResolver();
                Long accountId = params[0];
                Long projectId = params[1];
                Long typeId = params[2];
                if (accountId != null && projectId != null && typeId != null) {
                    String projectKey = null;
                    // Project db-key
                    Uri projectUri = ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId);
                    Cursor c = resolver.query(projectUri, null, null, null, null);
                    if (c.moveToFirst()) {
                        // A missing project row leaves projectKey null, and that null is passed to
                        // getCreateMeta unchanged; the same holds for the type key.
                        projectKey = c.getString(c.getColumnIndex("key"));
                    }
                    c.close();

                    String typeKey = null;
                    // Issue type string-id
                    Uri typeUri = ContentUris.withAppendedId(IssueTypeTable.CONTENT_URI, typeId);
                    c = resolver.query(typeUri, null, null, null, null);
                    if (c.moveToFirst()) {
                        typeKey = c.getString(c.getColumnIndex("jira_id"));
                    }
                    c.close();

                    // The client comes from the account id alone, so the project and type ids
                    // given are expected to belong to that account.
                    result = AppUtils.loadAccount(context, resolver, accountId).getCreateMeta(projectKey, typeKey);
                } else {
                    throw new OperationApplicationException();
                }
            } else {
                throw new OperationApplicationException();
            }
        } catch (IOException e) {
            reportError(e);
        } catch (UntrustedCertificateException e) {
            reportError(e);
        } catch (OperationApplicationException e) {
            reportError(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(JsonMetaFields result) {
        deliverFields(result);
    }

    protected void deliverFields(JsonMetaFields result) {
        super.onPostExecute(result);
        // Unlike the by-key task, an empty result is shown to the user as an error rather than
        // ignored.
        if (result == null || result.fields == null) {
            reportError(new OperationApplicationException());
        } else if (context instanceof IssueEdit) {
            ((IssueEdit) context).populateFields(result.fields.entrySet());
        }
    }

    private void reportError(Throwable e) {
        // Every failure is logged before the optional callback shows it.
        JiraLog.logThrowable(e);
        if (context instanceof TaskCallback) {
            ((TaskCallback) context).showError(R.string.err_issue_edit_fields, e.getMessage());
        }
    }
}
