/*
 * Refreshes local data for each given project id in turn: project details, assignable users and
 * statuses, then the row's last_refresh time. The returned code is 0 when the loop finishes. A
 * network error returns 2 and a certificate error returns 3, and either one stops the loop at the
 * failing project.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.AbstractJsonTask;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraSyncer;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.provider.ProjectTable;

import java.io.IOException;

/**
 * Task to update a list of projects given their ids.
 */
public class UpdateProjectsTask extends AbstractJsonTask<Long> {

    public UpdateProjectsTask(Activity ctx) {
        super(ctx, 0);
    }

    @Override
    protected Integer doInBackground(Long... params) {
        return updateProjects(params);
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_project_detail;
    }

    protected Integer updateProjects(Long... params) {
        JiraSyncer issueSyncer = new JiraSyncer();
        Long projectId;
        for (Long id : params) {
            projectId = id;
            JiraLog.debug("Update project ID: ", projectId);
            try {
                issueSyncer.syncProject(getContext(), contentResolver, jira, projectId);
                // Project first, then its users and statuses, all through the same client.
                issueSyncer.syncAssignableUsers(getContext(), contentResolver, jira, projectId);
                issueSyncer.syncProjectStatuses(getContext(), contentResolver, jira, projectId);
                ContentValues values = new ContentValues();
                values.put("last_refresh", System.currentTimeMillis());
                // The time stamp is written only when all three syncs succeed for this id.
                contentResolver.update(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), values, null, null);
            } catch (IOException e) {
                syncError(e);
                return 2;
            } catch (UntrustedCertificateException e) {
                return 3;
            } catch (RemoteException e) {
                JiraLog.logThrowable(e);
            } catch (OperationApplicationException e) {
                JiraLog.logThrowable(e);
            }
        }
        return 0;
    }
}
