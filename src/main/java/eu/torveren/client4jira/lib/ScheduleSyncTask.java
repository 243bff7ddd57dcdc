/*
 * Runs on a background thread and needs the Context as its first parameter. It queries issues
 * whose track_time is greater than the bound ARGS_ZERO argument. For each one it looks up the
 * project name and passes the issue row id, key, notification id and Jira id to
 * Notifications.showTrackingNotification.
 */
package eu.torveren.client4jira.lib;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;

/**
 * Posts the ongoing notification again for every issue whose time tracking is running (after a
 * reboot, or on request from the tracked issues list).
 */
public class ScheduleSyncTask extends AsyncTask<Context, Void, Void> {

	@Override
	protected Void doInBackground(Context... params) {
		final Context context = params[0];
		final Cursor issues = context.getContentResolver().query(IssueTable.CONTENT_URI,
				new String[] { "_id", "key", "project_id", "track_notif_id", "jira_id" }, "track_time>?", SqlUtils.ARGS_ZERO, null);
		while (issues.moveToNext()) {
			String project = null;
			final Cursor projectCursor = context.getContentResolver().query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, issues.getLong(2)),
					SqlUtils.PROJECTION_NAME, null, null, null);
			// A missing project row leaves project null, and the notification is still posted.
			if (projectCursor.moveToFirst()) {
				project = projectCursor.getString(0);
			}
			projectCursor.close();
			Notifications.showTrackingNotification(context, issues.getLong(0), project, issues.getString(1), issues.getInt(3), issues.getLong(4));
		}
		issues.close();
		return null;
	}
}
