/*
 * Runs a batch of content provider operations off the main thread against the app's provider
 * authority, logging and swallowing any failure so callers get nothing back.
 */
package eu.torveren.client4jira.task;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import eu.torveren.client4jira.lib.JiraLog;

import java.util.ArrayList;
import java.util.Arrays;

public class BatchOperationTask extends AsyncTask<ContentProviderOperation, Object, Void> {

    private final ContentResolver resolver;

    public BatchOperationTask(final Context context) {
        this.resolver = context.getContentResolver();
    }

    protected Void doInBackground(ContentProviderOperation... operations) {
        try {
            // applyBatch takes an ArrayList, so the varargs array is copied into one; the
            // operations run in the order passed.
            resolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", new ArrayList<ContentProviderOperation>(Arrays.asList(operations)));
        } catch (Exception e) {
            JiraLog.errorWithThrowable("Failed to execute SQL", e);
        }

        return null;
    }
}
