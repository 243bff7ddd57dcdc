/*
 * After a change to one issue, re-runs the account's stored filters restricted to that issue and
 * brings the local filter-issue links in line with the server result. Each filter's JQL is
 * rewritten and sent as a key search. The link row is deleted when the search returns nothing, or
 * inserted when it returns a match and no link exists yet. The work happens only when the matching
 * preference is on, and it ends with a data-refresh broadcast.
 */
package eu.torveren.client4jira.task;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.JsonSearchResult;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.LinkFilterIssueContract;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;

import java.io.IOException;

public class FilterChecker extends IssueSyncTask {

    public FilterChecker(Context context) {
        super(context);
    }

    @Override
    protected int getErrorMessageId() {
        return 0;
    }

    @Override
    protected void syncItem(long id) {
        SharedPreferences preferences = getPreferences();
        boolean updateFilters = AppUtils.getBooleanPreference(getContext(), R.string.pk_query_filters_after_change, false);

        // With the preference off, syncItem does nothing at all, and no broadcast is sent.
        if (updateFilters) {
            boolean remoteOnly = preferences.getBoolean(getContext().getString(R.string.pk_ui_use_remote_filters_only),
                    false);
            boolean updateStarred = preferences.getBoolean(getContext().getString(R.string.pk_query_starred_filters_after_change),
                    false);
            String where = "account_id=? AND hidden=0";

            // This replaces the default condition rather than adding to it, so with remote-only
            // filters the hidden ones are no longer excluded. The starred condition below is
            // appended to whichever base was chosen.
            if (remoteOnly) {
                where = "account_id=? AND local<>-1";
            }

            if (updateStarred) {
                where += " AND star=1";
            }

            Cursor cursor = contentResolver.query(FilterTable.CONTENT_URI, null,
                    where, SqlUtils.idArgs(accountId), null);
            int jqlColumn = cursor.getColumnIndex("jql");
            int idColumn = cursor.getColumnIndex("_id");
            int projectIdColumn = cursor.getColumnIndex("project_id");
            // The recent window gets a leading minus so %RECENT% points into the past, while
            // %SOON% keeps the stored value as is.
            String relDatePast = '-' + preferences.getString(getContext().getString(R.string.pk_jira_recent),
                    "142");
            String relDateSoon = preferences.getString(getContext().getString(R.string.pk_jira_soon),
                    "142");
            String[] projectIdProjection = new String[] {"filter_id"};
            int position;

            JiraLog.debug("Checking filters", cursor.getCount());

            // re-run each filter restricted to this issue and update the filter-issue links
            while (cursor.moveToNext()) {
                long filterId = cursor.getLong(idColumn);
                long projectId = cursor.getLong(projectIdColumn);
                String projectCondition = "";

                // Project-bound filters are prefixed with a project clause. If the project row is
                // missing, the JQL runs without that restriction.
                if (projectId > 0) {
                    Cursor projectCursor = contentResolver.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId),
                            null, null, null, null);

                    if (projectCursor.moveToFirst()) {
                        projectCondition = "project = %PROJECT_KEY% AND ".replace("%PROJECT_KEY%",
                                projectCursor.getString(projectCursor.getColumnIndex("key")));
                    }

                    projectCursor.close();
                }

                String jql = projectCondition + cursor.getString(jqlColumn);

                jql = jql.replace("%RECENT%", AppUtils.toJqlValue(relDatePast))
                        .replace("%SOON%", AppUtils.toJqlValue(relDateSoon));
                // Matched only as exact upper case with a space on each side, so a lower-case
                // order by is left in place. Everything from the first match on is cut, because
                // the query is wrapped in parentheses below.
                position = jql.indexOf(" ORDER BY ");

                if (position > -1) {
                    jql = jql.substring(0, position);
                }

                // For example, a filter JQL of "status = Open ORDER BY updated" in a project with
                // key ABC, checked for issue ABC-7, becomes "(project = ABC AND status = Open) AND
                // key=ABC-7".
                jql = '(' + jql + ") AND key=" + issueKey;

                JiraLog.debug("Query: ", jql);

                JsonSearchResult json = null;

                // Network and certificate failures are only logged. json stays null, and the link
                // for this filter is left unchanged.
                try {
                    json = jira.searchIssueKeys(jql);
                } catch (IOException e) {
                    JiraLog.logThrowable(e);
                } catch (UntrustedCertificateException ex) {
                    JiraLog.logThrowable(ex);
                }

                if (json != null) {
                    // No match means the issue no longer belongs to this filter, so its link row
                    // is removed whether or not one existed.
                    if (json.issues.size() == 0) {
                        JiraLog.debug("DELETE");
                        contentResolver.delete(LinkFilterIssueContract.CONTENT_URI,
                                "filter_id=? AND issue_id=?",
                                SqlUtils.twoIdArgs(filterId, id));
                    } else {
                        JiraLog.debug("CHECKING");
                        Cursor projectCursor = contentResolver.query(LinkFilterIssueContract.CONTENT_URI,
                                projectIdProjection, "filter_id=? AND issue_id=?",
                                SqlUtils.twoIdArgs(filterId, id), null);
                        int count = projectCursor.getCount();

                        projectCursor.close();

                        // The existence check keeps a second link row from being added for the
                        // same filter and issue. New links go in at position 0.
                        if (count == 0) {
                            JiraLog.debug("INSERT");

                            ContentValues values = new ContentValues();

                            values.put("filter_id", filterId);
                            values.put("issue_id", id);
                            values.put("position_in_filter", 0);

                            contentResolver.insert(LinkFilterIssueContract.CONTENT_URI, values);
                        }
                    }
                }
            }

            cursor.close();

            Intent intent = new Intent("eu.torveren.client4jira.app.widget.DATA_REFRESHED");
            getContext().sendBroadcast(intent);
        }
    }

}
