/*
 * Mirrors server-side metadata into local content-provider tables so the app can read it offline,
 * scoped either to one account or to one project row. Most sync methods follow one pattern: fetch
 * a list from JiraRestClient, upsert each item by looking up (account_id, jira_id) or (project_id,
 * jira_id), collect the local row ids written, and then delete every row in the same scope whose
 * id was not collected. Rows that carry an icon or avatar URL are handed to FileDownloadService
 * after being written, so downloads run outside the sync call. The project-level methods read
 * account_id and key from an existing project row, so syncProjectHeaders must have stored that
 * project first; otherwise they return without doing anything. Activity-stream sync builds a query
 * suffix from a stored refresh timestamp and stamps a new one after each parsed feed.
 */
package eu.torveren.client4jira.lib;

import static eu.torveren.client4jira.provider.SqlUtils.PROJECTION_ID;
import static eu.torveren.client4jira.provider.SqlUtils.idArgs;
import static eu.torveren.client4jira.provider.SqlUtils.twoIdArgs;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.widget.Toast;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.JsonComponent;
import eu.torveren.client4jira.json.JsonFieldMeta;
import eu.torveren.client4jira.json.JsonFilter;
import eu.torveren.client4jira.json.JsonIssueLinkType;
import eu.torveren.client4jira.json.JsonIssueType;
import eu.torveren.client4jira.json.JsonPriority;
import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.json.JsonProjectInfo;
import eu.torveren.client4jira.json.JsonResolution;
import eu.torveren.client4jira.json.JsonStatus;
import eu.torveren.client4jira.json.JsonUser;
import eu.torveren.client4jira.json.JsonVersion;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.AssignableUserTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.CustomFieldTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTypeTable;
import eu.torveren.client4jira.provider.LinkIssueTypeTable;
import eu.torveren.client4jira.provider.PriorityTable;
import eu.torveren.client4jira.provider.ProjectIssueTypeTable;
import eu.torveren.client4jira.provider.ProjectStatusTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ResolutionTable;
import eu.torveren.client4jira.provider.StatusTable;
import eu.torveren.client4jira.provider.VersionTable;
import eu.torveren.client4jira.service.FileDownloadService;
import eu.torveren.client4jira.task.HistoryFetchTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no fields. Every method works only through the ContentResolver, client and ids passed in, so
 * nothing is carried from one sync call to the next.
 */
public class JiraSyncer {

    /**
     * Returns as soon as the service is started and does not wait for the download. The intent's
     * data is the content URI of the row that was just written, not the icon URL itself. Because
     * the method is static synchronized, concurrent callers queue on the JiraSyncer class lock.
     */
    public static synchronized void downloadIcon(final Context context, final Uri iconUri) {
        Intent intent = new Intent(context, FileDownloadService.class);
        intent.setAction("eu.torveren.client4jira.download_icon");
        intent.setData(iconUri);
        context.startService(intent);
    }
    
    /**
     * Upserts the account's resolutions and then removes local ones the server no longer lists.
     * Rows for other accounts are never touched, because every query here is filtered by
     * account_id.
     */
    public void syncResolutions(final Context context, final ContentResolver contentResolver,
            final JiraRestClient jiraClient, final long accountId) throws OperationApplicationException, RemoteException, IOException, UntrustedCertificateException {
        final Uri uri = ResolutionTable.CONTENT_URI;
        List<JsonResolution> resolutions = jiraClient.getResolutions();
        Set<Long> newIds = new HashSet<Long>();
        int pos = 0;
        for (JsonResolution resolution : resolutions) {
            // Looks up an existing row for this account and server id. If there are several
            // matches, only the first is used.
            Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=? AND jira_id=?",
                    twoIdArgs(accountId, resolution.id), null);
            final ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("description", resolution.description);
            values.put("jira_id", resolution.id);
            values.put("name", resolution.name);
            values.put("name", resolution.name);
            values.put("file_url", resolution.iconUrl);
            // Stores each item's position in the server's list so the local order can follow it.
            // For example, the third resolution returned gets server_order 2. The counter starts
            // at 0 on every call.
            values.put("server_order", pos++);
            JiraLog.debug("Resolution ", resolution.iconUrl);
            Uri resolutionId;
            // A hit means the row's _id from column 0 is used to update that row in place. A miss
            // inserts the row, and the URI returned by the provider carries the new id.
            if (cursor.moveToFirst()) {
                resolutionId = ContentUris.withAppendedId(uri, cursor.getLong(0));
                contentResolver.update(resolutionId, values, null, null);
            } else {
                resolutionId = contentResolver.insert(uri, values);
            }
            cursor.close();
            // Both branches yield a URI ending in the row id. Collecting it here is what protects
            // the row from deleteStale below.
            newIds.add(ContentUris.parseId(resolutionId));

            // Only items with an icon URL trigger a download. The download is keyed by the row
            // URI, so it has to run after the row holding file_url has been written.
            if (resolution.iconUrl != null) {
                downloadIcon(context, resolutionId);
            }
        }
        
        // Re-reads every row of this account and deletes those not seen in this pass. If the
        // server returns an empty list, newIds stays empty and every resolution of the account is
        // removed.
        Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=?", idArgs(accountId), null);
        deleteStale(contentResolver, cursor, newIds, uri);
    }

    /**
     * Same upsert-then-prune flow as syncResolutions, applied to statuses. Here the existence
     * lookup is finished and its cursor closed before the values are built.
     */
    public void syncStatuses(final Context context, final ContentResolver contentResolver, final JiraRestClient jiraClient,
            final long accountId) throws OperationApplicationException, RemoteException, IOException, UntrustedCertificateException {
        final Uri uri = StatusTable.CONTENT_URI;
        List<JsonStatus> statuses = jiraClient.getStatuses();
        Set<Long> newIds = new HashSet<Long>();
        int pos = 0;
        for (JsonStatus status : statuses) {
            Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=? AND jira_id=?",
                    twoIdArgs(accountId, status.id), null);
            // Stays null when no row matches. The exists flag then routes the write to insert
            // rather than update.
            Uri statusUri = null;
            boolean exists = false;
            if (cursor.moveToFirst()) {
                statusUri = ContentUris.withAppendedId(uri, cursor.getLong(0));
                exists = true;
            }
            cursor.close();
            Uri statusId;
            final ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("description", status.description);
            values.put("jira_id", status.id);
            values.put("name", status.name);
            values.put("file_url", status.iconUrl);
            // Like resolutions, statuses keep the order they arrive in, counted from 0 within one
            // call.
            values.put("server_order", pos++);
            if (exists) {
                statusId = statusUri;
                contentResolver.update(statusId, values, null, null);
            } else {
                statusId = contentResolver.insert(uri, values);
            }
            newIds.add(ContentUris.parseId(statusId));
            JiraLog.debug("Status ", status.iconUrl, " ", statusId);

            // Reads the stored row back just to log its file_url, then starts the icon download
            // for it.
            if (status.iconUrl != null) {
                Cursor cursor2 = null;
                try {
                    cursor2 = contentResolver.query(statusId, null, null, null, null);
                    if (cursor2.moveToFirst()) {
                        JiraLog.debug("FOUND STATUS: ", cursor2.getString(cursor2.getColumnIndex("file_url")));
                    }
                    downloadIcon(context, statusId);
                } finally {
                    cursor2.close();
                }
            }
        }
        
        Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=?", idArgs(accountId), null);
        deleteStale(contentResolver, cursor, newIds, uri);
    }

    /**
     * Upserts priorities, including their self URL and status_color, keeps server order through
     * server_order, and prunes rows the server dropped.
     */
    public void syncPriorities(final Context context, final ContentResolver contentResolver, final JiraRestClient jiraClient,
            final long accountId) throws OperationApplicationException, RemoteException, IOException, UntrustedCertificateException {
        final Uri uri = PriorityTable.CONTENT_URI;
        List<JsonPriority> priorities = jiraClient.getPriorities();
        Set<Long> newIds = new HashSet<Long>();
        int pos = 0;
        for (JsonPriority priority : priorities) {
            Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=? AND jira_id=?",
                    twoIdArgs(accountId, priority.id), null);
            final ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("description", priority.description);
            values.put("name", priority.name);
            values.put("jira_id", priority.id);
            values.put("url", priority.self);
            values.put("status_color", priority.statusColor);
            values.put("file_url", priority.iconUrl);
            values.put("server_order", pos++);
            Uri priorityUri;
            // Reads the id from the column named _id instead of by position.
            if (cursor.moveToFirst()) {
                priorityUri = ContentUris.withAppendedId(uri, cursor.getLong(cursor
                        .getColumnIndex("_id")));
                contentResolver.update(priorityUri, values, null, null);
            } else {
                priorityUri = contentResolver.insert(uri, values);
            }
            cursor.close();
            newIds.add(ContentUris.parseId(priorityUri));

            if (priority.iconUrl != null) {
                downloadIcon(context, priorityUri);
            }
        }
        
        Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=?", idArgs(accountId), null);
        deleteStale(contentResolver, cursor, newIds, uri);
    }

    /**
     * Matches existing projects by account and project key rather than by server id. A project
     * whose server id changes under the same key therefore updates the old row instead of creating
     * a new one.
     */
    public void syncProjectHeaders(final Context context, final ContentResolver contentResolver,
            final JiraRestClient jiraClient, final long accountId) throws OperationApplicationException, RemoteException, IOException, UntrustedCertificateException {
        String[] projectionId = new String[] { "_id" };
        List<JsonProjectHeader> projects = jiraClient.getProjects();
        Set<Long> newIds = new HashSet<Long>();
        for (JsonProjectHeader project : projects) {
            Cursor cursor = contentResolver.query(ProjectTable.CONTENT_URI, projectionId, "account_id=? AND key=?",
                    new String[] { String.valueOf(accountId), project.key }, null);
            final ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("key", project.key);
            values.put("name", project.name);
            values.put("jira_id", project.id);
            values.put("url", project.self);
            values.put("description", project.description);
            // Clears the local avatar file and download state on every sync, so each project's
            // avatar is downloaded again after this call.
            values.putNull("local_file");
            values.put("downloaded", 0);
            values.putNull("download_id");
            // getAvatarUrl picks one of the offered sizes. If none is offered, file_url is
            // explicitly nulled so an earlier URL does not linger.
            String avatarUrl = getAvatarUrl(project);
            if (avatarUrl != null) {
                values.put("file_url", avatarUrl);
            } else {
                values.putNull("file_url");
            }
            Uri projectUri;
            // Zero rows means a new project. Otherwise the first matching row is reused.
            if (cursor.getCount() == 0) {
                projectUri = contentResolver.insert(ProjectTable.CONTENT_URI, values);
            } else {
                cursor.moveToFirst();
                projectUri = ContentUris.withAppendedId(ProjectTable.CONTENT_URI, cursor.getLong(0));
                contentResolver.update(projectUri, values, null, null);
                JiraLog.debug("UPDATED PROJECT");
            }
            cursor.close();
            // A null insert result skips the refresh stamp and leaves the id out of newIds. Such a
            // project is not protected from the stale sweep below.
            if (projectUri != null) {
                // Stamps last_refresh in a separate update after the main write. This way both
                // newly inserted and updated rows receive it.
                ContentValues lastRefreshValues = new ContentValues();
                lastRefreshValues.put("last_refresh", System.currentTimeMillis());
                contentResolver.update(projectUri, lastRefreshValues, null, null);
                
                long id = ContentUris.parseId(projectUri);
                newIds.add(id);
            }
            JiraLog.debug("AVATAR: ", avatarUrl, " ID: ", projectUri);
            if (avatarUrl != null) {
                downloadIcon(context, projectUri);
            }
        }
        
        // Deletes local projects of this account that the server no longer returned.
        Cursor cursor = contentResolver.query(ProjectTable.CONTENT_URI, PROJECTION_ID, "account_id=?", idArgs(accountId), null);
        deleteStale(contentResolver, cursor, newIds, ProjectTable.CONTENT_URI);
    }

    /**
     * Upserts the account-wide issue types, including the subtask flag, and prunes those not
     * returned. Unlike the other lists, no server_order is stored.
     */
    public void syncIssueTypes(final Context context, final ContentResolver contentResolver,
            final JiraRestClient jiraClient, final long accountId) throws OperationApplicationException, RemoteException, IOException, UntrustedCertificateException {
        final Uri uri = IssueTypeTable.CONTENT_URI;
        List<JsonIssueType> issueTypes = jiraClient.getIssueTypes();
        Set<Long> newIds = new HashSet<Long>();
        for (JsonIssueType issueType : issueTypes) {
            Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=? AND jira_id=?",
                    twoIdArgs(accountId, issueType.id), null);
            final ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("description", issueType.description);
            values.put("name", issueType.name);
            values.put("jira_id", issueType.id);
            values.put("url", issueType.self);
            // Stored as-is from the JSON item; the same column is filled again by syncProject when
            // it inserts an issue type that is missing.
            values.put("subtask", issueType.subtask);
            values.put("file_url", issueType.iconUrl);
            Uri issueTypeUri;
            if (cursor.moveToFirst()) {
                issueTypeUri = ContentUris.withAppendedId(uri, cursor.getLong(cursor
                        .getColumnIndex("_id")));
                contentResolver.update(issueTypeUri, values, null, null);
                JiraLog.debug("Updating IssueType ", issueType.id);
            } else {
                issueTypeUri = contentResolver.insert(uri, values);
                JiraLog.debug("INSERT IssueType ", issueType.id);
            }
            cursor.close();
            newIds.add(ContentUris.parseId(issueTypeUri));

            if (issueType.iconUrl != null) {
                downloadIcon(context, issueTypeUri);
            }
        }
       
        // Scopes the stale sweep to this account's rows of the issue-type table.
        Cursor cursor = contentResolver.query(IssueTypeTable.CONTENT_URI, PROJECTION_ID, "account_id=?", idArgs(accountId), null);
        deleteStale(contentResolver, cursor, newIds, uri);
    }

    /**
     * Upserts field metadata but never deletes anything. Fields the server stops returning stay in
     * the table.
     */
    public void syncFieldMetas(final Context context, final ContentResolver contentResolver,
            final JiraRestClient jiraClient, final long accountId) {
        final Uri uri = CustomFieldTable.CONTENT_URI;
        List<JsonFieldMeta> fields = jiraClient.getFields();
        String accountIdString = String.valueOf(accountId);
        for (JsonFieldMeta meta : fields) {
            // meta.id is passed as a string directly. Unlike the other lookups, it does not go
            // through twoIdArgs.
            Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=? AND jira_id=?", new String[] {
                    accountIdString, meta.id }, null);
            final ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            // Schema columns are written only when a schema is present. On an update without a
            // schema, the previously stored schema values are left in place.
            if (meta.schema != null) {
                values.put("custom", meta.schema.custom);
                values.put("custom_id", meta.schema.customId);
                values.put("items", meta.schema.items);
                values.put("system", meta.schema.system);
                values.put("type", meta.schema.type);
            }
            values.put("jira_id", meta.id);
            values.put("is_custom", meta.custom);
            values.put("name", meta.name);
            if (cursor.moveToFirst()) {
                Uri metaUri = ContentUris.withAppendedId(uri, cursor.getLong(cursor
                        .getColumnIndex("_id")));
                contentResolver.update(metaUri, values, null, null);
            } else {
                contentResolver.insert(uri, values);
            }
            cursor.close();
        }
    }

    /**
     * Upserts issue link types with their inward and outward labels. As with field metas, link
     * types no longer returned are not removed.
     */
    public void syncIssueLinkTypes(final Context context, final ContentResolver contentResolver,
            final JiraRestClient jiraClient, final long accountId) {
        final Uri uri = LinkIssueTypeTable.CONTENT_URI;
        List<JsonIssueLinkType> linkTypes = jiraClient.getIssueLinkTypes();
        for (JsonIssueLinkType linkType : linkTypes) {
            Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=? AND jira_id=?",
                    twoIdArgs(accountId, linkType.id), null);
            final ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("name", linkType.name);
            values.put("jira_id", linkType.id);
            values.put("url", linkType.self);
            values.put("inward", linkType.inward);
            values.put("outward", linkType.outward);
            if (cursor.moveToFirst()) {
                Uri linkTypeUri = ContentUris.withAppendedId(uri, cursor.getLong(cursor
                        .getColumnIndex("_id")));
                contentResolver.update(linkTypeUri, values, null, null);
            } else {
                contentResolver.insert(uri, values);
            }
            cursor.close();
        }
    }

    /**
     * Syncs the account's favourite filters from the server. It marks each one as non-local so
     * that the sweep below can tell them apart from filters created on the device.
     */
    public void syncFilters(final Context context, final ContentResolver contentResolver, final JiraRestClient jiraClient,
            final long accountId) throws OperationApplicationException, RemoteException {
        final Uri uri = FilterTable.CONTENT_URI;
        final List<JsonFilter> filters = jiraClient.getFavouriteFilters();
        final Set<Long> newFilters = new HashSet<Long>();
        for (JsonFilter filter : filters) {
            Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=? AND jira_id=?",
                    twoIdArgs(accountId, filter.id), null);
            boolean exists = false;
            // Holds the matched row id. It is only read when exists is true, so the initial 0 is
            // never used as a real id.
            long filterId = 0;
            if (cursor.moveToFirst()) {
                filterId = cursor.getLong(0);
                exists = true;
            }
            cursor.close();
            final ContentValues values = new ContentValues();
            values.put("account_id", accountId);
            values.put("description", filter.description);
            values.put("name", filter.name);
            values.put("jira_id", filter.id);
            values.put("url", filter.self);
            values.put("favorite", filter.favourite);
            values.put("jql", filter.jql);
            // Marks the row as coming from the server. The delete selection below only matches
            // rows where local is 0.
            values.put("local", false);
            if (exists) {
                contentResolver.update(ContentUris.withAppendedId(uri, filterId), values, null, null);
                newFilters.add(filterId);
            } else {
                Uri filterUri = contentResolver.insert(uri, values);
                newFilters.add(ContentUris.parseId(filterUri));
            }
        }

        // remove stale non-local filters of the account
        final Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "account_id=?", idArgs(accountId), null);
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Any account filter not seen in this pass is queued for deletion. The extra local=?
        // condition means device-only filters survive even though their ids are absent from
        // newFilters.
        while (cursor.moveToNext()) {
            long filterId = cursor.getLong(0);
            if (newFilters.contains(filterId) == false) {
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection("_id=? AND local=?", twoIdArgs(filterId, 0)).build());
                // Flushes the pending deletes once the list exceeds 50, so each intermediate batch
                // holds 51 operations and the list is then reused.
                if (operations.size() > 50) {
                    contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", operations);
                    operations.clear();
                }
            }
        }
        cursor.close();

        // Applies whatever is left after the loop. This can be an empty list when nothing was
        // stale or the last flush took everything.
        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", operations);
    }
    
    // fetches project details and syncs its components, versions and issue types
    public void syncProject(final Context context, final ContentResolver contentResolver,
            final JiraRestClient jiraClient, final Long projectId) throws OperationApplicationException, RemoteException, IOException, UntrustedCertificateException {
        // Takes the account and project key from the local project row. Without that row,
        // accountId stays 0 and the method returns at the next check.
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId),
                new String[] { "account_id", "key" }, null, null, null);
        long accountId = 0;
        String key = null;
        if (cursor.moveToFirst()) {
            key = cursor.getString(1);
            accountId = cursor.getLong(0);
        }
        cursor.close();
        if (accountId <= 0) {
            return;
        }
        // A caller may pass null to have the client loaded from the stored account.
        JiraRestClient client = jiraClient != null ? jiraClient : AppUtils.loadAccount(context, contentResolver, accountId);
        JsonProjectInfo projectInfo = client.getProject(key);
        // When the server returns no project details, the project row and its components, versions
        // and issue-type links are all left unchanged.
        if (projectInfo == null) {
            return;
        }
        final String avatarUrl = getAvatarUrl(projectInfo);
        ContentValues values = new ContentValues();
        values.put("name", projectInfo.name);
        values.put("url", projectInfo.self);
        values.put("description", projectInfo.description);
        // Download state is reset only when a new avatar URL is present. Without one, the existing
        // file_url and downloaded flag remain untouched.
        if (avatarUrl != null) {
            values.put("file_url", avatarUrl);
            values.put("downloaded", 0);
            values.putNull("download_id");
        }
        Uri projectUri = ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId);
        contentResolver.update(projectUri, values, null, null);
        if (avatarUrl != null) {
            downloadIcon(context, projectUri);
        }

        JiraLog.verbose("Project got ", projectInfo.components.size(), " components");
        final Uri componentUri = ComponentTable.CONTENT_URI;
        Set<Long> newIds = new HashSet<Long>();
        // Components are keyed per project rather than per account. findLinkId looks them up by
        // project_id and the server id.
        for (JsonComponent component : projectInfo.components) {
            values = new ContentValues();
            values.put("project_id", projectId);
            values.put("description", component.description);
            values.put("jira_id", component.id);
            values.put("name", component.name);
            values.put("url", component.self);
            Long componentId = findLinkId(contentResolver, componentUri, projectId, component.id);
            if (componentId == null) {
                Uri newComponentUri = contentResolver.insert(componentUri, values);
                newIds.add(ContentUris.parseId(newComponentUri));
            } else {
                newIds.add(componentId);
                contentResolver.update(ContentUris.withAppendedId(componentUri, componentId), values, null, null);
            }
        }
        
        // Removes this project's components that were not returned. The cursor is consumed and
        // closed by deleteStale.
        cursor = contentResolver.query(componentUri, PROJECTION_ID, "project_id=?", idArgs(projectId), null);
        deleteStale(contentResolver, cursor, newIds, componentUri);
        // Reuses the same set for versions, so it must be emptied first. Otherwise component ids
        // could protect version rows that happen to share an id.
        newIds.clear();
        
        JiraLog.verbose("Project got " + projectInfo.versions.size() + " versions");
        final Uri versionUri = VersionTable.CONTENT_URI;
        for (JsonVersion version : projectInfo.versions) {
            values = new ContentValues();
            values.put("project_id", projectId);
            values.put("archived", false);
            values.put("description", version.description);
            values.put("jira_id", version.id);
            values.put("name", version.name);
            // archived, overdue and released are always written as false here. Each update
            // therefore overwrites them with false, whatever the server reported.
            values.put("overdue", false);
            values.put("released", false);
            // Converts the version's release date string to epoch milliseconds through
            // AppUtils.parseDateToMillis before storing it.
            values.put("release_date", AppUtils.parseDateToMillis(version.releaseDate));
            Long versionId = findLinkId(contentResolver, versionUri, projectId, version.id);
            if (versionId == null) {
                Uri newVersionUri = contentResolver.insert(versionUri, values);
                newIds.add(ContentUris.parseId(newVersionUri));
            } else {
                contentResolver.update(ContentUris.withAppendedId(versionUri, versionId), values, null, null);
                newIds.add(versionId);
            }
        }
        // Prunes this project's versions using the ids gathered in the loop above.
        cursor = contentResolver.query(versionUri, PROJECTION_ID, "project_id=?", idArgs(projectId), null);
        deleteStale(contentResolver, cursor, newIds, versionUri);
        
        JiraLog.verbose("Project got ", projectInfo.issueTypes.size(), " Issue Types");
        final Uri projectIssueTypeUri = ProjectIssueTypeTable.CONTENT_URI;
        newIds.clear();
        
        // The loop variable holds a whole JsonIssueType despite its name. From this point, newIds
        // collects rows of the account's issue-type table, not link rows.
        for (JsonIssueType issueTypeId : projectInfo.issueTypes) {
            values = new ContentValues();
            values.put("project_id", projectId);
            
            // find/insert issueType
            Cursor issueTypeCursor = contentResolver.query(IssueTypeTable.CONTENT_URI, PROJECTION_ID,
                    "account_id=? AND jira_id=?", twoIdArgs(accountId, issueTypeId.id), null);
            
            Long issueType = null;
            // Reuses the account's issue type when it exists. Otherwise it inserts one from the
            // project payload, without starting an icon download for it.
            if (issueTypeCursor.moveToFirst()) {
                JiraLog.verbose("ISSUE TYPE EXISTS");
                issueType = issueTypeCursor.getLong(0);
            } else {
                JiraLog.verbose("NEW ISSUE TYPE");
                ContentValues cv2 = new ContentValues();
                cv2.put("account_id", accountId);
                cv2.put("description", issueTypeId.description);
                cv2.put("name", issueTypeId.name);
                cv2.put("jira_id", issueTypeId.id);
                cv2.put("url", issueTypeId.self);
                cv2.put("subtask", issueTypeId.subtask);
                cv2.put("file_url", issueTypeId.iconUrl);
                issueType = ContentUris.parseId(contentResolver.insert(IssueTypeTable.CONTENT_URI, cv2));
            }
            issueTypeCursor.close();
            // Records the issue-type row id so that the link sweep below keeps this project's link
            // to it.
            newIds.add(issueType);
            
            // add issueType - project link
            cursor = contentResolver.query(projectIssueTypeUri, null,
                    "project_id=? AND issue_type_id=?",
                    twoIdArgs(projectId, issueType), null);
            // Inserts a link only if one does not exist yet. Existing links are left unchanged
            // because they hold nothing besides the two ids.
            if (!cursor.moveToFirst()) {
                JiraLog.verbose("Adding issueType to project");
                values.put("issue_type_id", issueType);
                contentResolver.insert(projectIssueTypeUri, values);
            }
            cursor.close();
        }
        
        // remove stale issue types
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        // Deletes links from this project to issue types it no longer lists. The issue-type rows
        // themselves stay in the account table.
        cursor = contentResolver.query(projectIssueTypeUri, null, "project_id=?",
                idArgs(projectId), null);
        final int index = cursor.getColumnIndex("issue_type_id");
        while (cursor.moveToNext()) {
            long issueTypeId = cursor.getLong(index);
            if (newIds.contains(issueTypeId) == false) {
                // All link deletes go into one batch, unlike deleteStale, which flushes every 51
                // operations.
                operations.add(ContentProviderOperation.newDelete(ProjectIssueTypeTable.CONTENT_URI)
                        .withSelection("project_id=? AND issue_type_id=?", twoIdArgs(projectId, issueTypeId))
                        .build());
            }
        }
        cursor.close();
        JiraLog.verbose("Will remove issue types linked to project: ", operations.size());
        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", operations);
    }

    /**
     * Returns the local _id of the row in uri with this project_id and server id, or null when
     * there is none. Callers use null to choose insert over update.
     */
    private Long findLinkId(ContentResolver contentResolver, Uri uri, long projectId, long jiraId) {
        final Cursor cursor = contentResolver.query(uri, PROJECTION_ID, "project_id=? AND jira_id=?",
                twoIdArgs(projectId, jiraId), null);
        Long id = null;
        if (cursor.moveToFirst()) {
            id = cursor.getLong(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Replaces the project's set of assignable users with the server's list. Inserts and deletes
     * are queued and applied together in one batch at the end.
     */
    public void syncAssignableUsers(final Context context, final ContentResolver contentResolver,
            final JiraRestClient jiraClient, final Long projectId) {
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), new String[] {
                "account_id", "key" }, null, null, null);

        long accountId = 0;
        String key = null;
        if (cursor.moveToFirst()) {
            key = cursor.getString(1);
            accountId = cursor.getLong(0);
        }
        cursor.close();
        // Stops when the project row is missing or has no valid account, so no network call is
        // made.
        if (accountId <= 0) { return; }

        JiraRestClient restClient = jiraClient != null ? jiraClient : AppUtils.loadAccount(context, contentResolver,
                accountId);
        List<JsonUser> users = restClient.getAssignableUsers(key);

        // IssueSyncer turns each JSON user into a local user id. The link table only stores
        // project_id and that id.
        IssueSyncer userResolver = new IssueSyncer(context, accountId);
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        Set<Long> userIds = new HashSet<Long>();
        for (JsonUser user : users) {
            long id = userResolver.resolveUserId(user);
            userIds.add(id);
            JiraLog.debug("Assignable user:", user.displayName);
            cursor = contentResolver.query(AssignableUserTable.CONTENT_URI, null,
                    "project_id=? AND user_id=?", twoIdArgs(projectId, id), null);
            // The existence check runs against the table as it was before the batch, because none
            // of the queued inserts have been applied yet.
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("project_id", projectId);
                values.put("user_id", id);
                operations.add(ContentProviderOperation.newInsert(AssignableUserTable.CONTENT_URI).withValues(values).build());
            }
            cursor.close();
        }
        
        // Queues deletion of links to users who were not in this response. userIds holds the
        // resolved local ids, so the comparison is on the same kind of id.
        cursor = contentResolver.query(AssignableUserTable.CONTENT_URI, null, "project_id=?",
                idArgs(projectId), null);
        final int index = cursor.getColumnIndex("user_id");
        while (cursor.moveToNext()) {
            long userId = cursor.getLong(index);
            if (userIds.contains(userId) == false) {
                operations.add(ContentProviderOperation.newDelete(AssignableUserTable.CONTENT_URI)
                        .withSelection("project_id=? AND user_id=?", twoIdArgs(projectId, userId)).build());
            }
        }
        cursor.close();
        // Batch failures are logged and swallowed, so callers are never told that the link update
        // failed.
        try {
            contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", operations);
            JiraLog.verbose("Did add assignable users for project ", key, " #", operations.size());
        } catch (RemoteException e) {
            JiraLog.errorWithThrowable("Failed to add assignable users", e);
        } catch (OperationApplicationException e) {
            JiraLog.errorWithThrowable("Failed to add assignable users", e);
        }
    }
    
    /**
     * Refreshes which statuses belong to the project. It follows the same queue-then-batch flow as
     * syncAssignableUsers, with statuses resolved to local ids through IssueSyncer.
     */
    public void syncProjectStatuses(final Context context, final ContentResolver contentResolver,
            final JiraRestClient jiraClient, final Long projectId) {
        Cursor cursor = contentResolver.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), new String[] {
                "account_id", "key" }, null, null, null);
        
        long accountId = 0;
        String key = null;
        if (cursor.moveToFirst()) {
            key = cursor.getString(1);
            accountId = cursor.getLong(0);
        }
        cursor.close();
        if (accountId <= 0) { return; }
        
        JiraRestClient restClient = jiraClient != null ? jiraClient : AppUtils.loadAccount(context, contentResolver, accountId);
        // When isVersionAtLeast6 returns false, the method returns before fetching anything and
        // leaves the existing project-status links as they are.
        if (restClient.isVersionAtLeast6() == false) {
            return;
        }
        List<JsonStatus> statuses = restClient.getProjectStatuses(key);
        
        IssueSyncer statusResolver = new IssueSyncer(context, accountId);
        Set<Long> newIds = new HashSet<Long>();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (JsonStatus status : statuses) {
            long statusId = statusResolver.resolveStatus(status);
            newIds.add(statusId);
            cursor = contentResolver.query(ProjectStatusTable.CONTENT_URI, null,
                    "project_id=? AND status_id=?", twoIdArgs(projectId, statusId), null);
            if (!cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("project_id", projectId);
                values.put("status_id", statusId);
                operations.add(ContentProviderOperation.newInsert(ProjectStatusTable.CONTENT_URI).withValues(values).build());
            }
            cursor.close();
        }
        
        // Unlinks statuses not returned this time. The status rows themselves are not deleted
        // here.
        cursor = contentResolver.query(ProjectStatusTable.CONTENT_URI, null, "project_id=?",
                idArgs(projectId), null);
        final int index = cursor.getColumnIndex("status_id");
        while (cursor.moveToNext()) {
            long statusId = cursor.getLong(index);
            if (newIds.contains(statusId) == false) {
                operations.add(ContentProviderOperation.newDelete(ProjectStatusTable.CONTENT_URI)
                        .withSelection("project_id=? AND status_id=?", twoIdArgs(projectId, statusId)).build());
            }
        }
        cursor.close();
        try {
            contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", operations);
            JiraLog.verbose("Did add statuses to project ", key, " #", operations.size());
        } catch (RemoteException e) {
            JiraLog.errorWithThrowable("Failed to add assignable users", e);
        } catch (OperationApplicationException e) {
            JiraLog.errorWithThrowable("Failed to add assignable users", e);
        }
    }

    /**
     * Fetches and parses the activity feed for either one project (projectId > 0) or the whole
     * account. Each filter is requested with a shared suffix that limits the stream by project key
     * and by the last refresh time.
     */
    public void syncActivityStream(final Context context, final Long accountId, final Long projectId, final Long issueId,
            final String... filters) throws OperationApplicationException, IOException, XmlPullParserException {
        final ContentResolver contentResolver = context.getContentResolver();

        final JiraFeedParser parser = new JiraFeedParser(contentResolver, accountId, projectId, issueId);

        String updatedFilter = "";
        long lastUpdated = 0;
        // For example, project key ABC with a stored last_refresh_activity of 1000 produces the
        // suffix "&streams=key IS ABC&update-date AFTER 1000".
        if (projectId > 0) {
            // update stream for project
            final String[] projection = { "key", "last_refresh_activity" };
            final Cursor cursor = contentResolver.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId),
                    projection, null, null, null);

            if (cursor.moveToFirst()) {
                updatedFilter = "&streams=key IS " + cursor.getString(0);
                lastUpdated = cursor.getLong(1);
            }
            cursor.close();
        } else {
            // update stream for account
            final Cursor cursor = contentResolver.query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId),
                    new String[] { "last_refresh_activity" }, null, null, null);

            if (cursor.moveToFirst()) {
                lastUpdated = cursor.getLong(0);
            }
            cursor.close();
        }
        // A timestamp of 0 means no refresh has been recorded yet. The time condition is then left
        // out and the unrestricted stream is requested.
        if (lastUpdated > 0) {
            updatedFilter += "&update-date AFTER " + lastUpdated;
        }
        JiraLog.verbose("Update ACTIVITY STREAM ", updatedFilter);

        final JiraRestClient jiraClient = AppUtils.loadAccount(context, contentResolver, accountId);

        final ContentValues values = new ContentValues();
        InputStream inputStream;

        // The timestamp is read once before the loop, so every filter in this call uses the same
        // lower bound. With no filters passed, nothing is fetched or stamped.
        for (String filter : filters) {
            // A null filter entry becomes an empty string, so only the shared suffix is sent.
            inputStream = jiraClient.getActivity((filter != null ? filter : "") + updatedFilter);

            // A null response aborts the remaining filters with an exception. Filters handled
            // before it have already been parsed and stamped.
            if (inputStream == null) { throw new OperationApplicationException("Failed to get response from server"); }

            parser.parse(inputStream);

            // Stamps the refresh time after each successful parse, on the project row or the
            // account row depending on the scope chosen above.
            values.clear();
            values.put("last_refresh_activity", System.currentTimeMillis());
            if (projectId > 0) {
                contentResolver.update(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), values, null, null);
            } else {
                contentResolver.update(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId), values, null, null);
            }
        }
    }

    /**
     * Consumes the cursor and closes it, reading column 0 as the row id. The caller must pass a
     * cursor whose first column is _id and whose rows cover the whole scope that should be pruned.
     */
    private void deleteStale(final ContentResolver contentResolver, final Cursor cursor, Set<Long> newIds, final Uri uri)
            throws OperationApplicationException, RemoteException {
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        while (cursor.moveToNext()) {
            long filterId = cursor.getLong(0);
            if (newIds.contains(filterId) == false) {
                // Deletes by _id alone, so the scope is decided entirely by the caller's query.
                operations.add(ContentProviderOperation.newDelete(uri)
                        .withSelection(BaseColumns._ID + "=?", idArgs(filterId)).build());
                // Applies each batch once it exceeds 50 operations, for example after the 51st
                // stale row. This bounds the size of a single provider batch.
                if (operations.size() > 50) {
                    contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", operations);
                    operations.clear();
                }
            }
        }
        cursor.close();
        // Applies the remaining deletes, even when the list is empty.
        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", operations);
    }
    
    /**
     * Prefers the 48x48 avatar and falls back to 16x16. If neither key gives a value, it takes the
     * first entry in the map's iteration order. It returns null only when the source has no avatar
     * map.
     */
    public static synchronized String getAvatarUrl(AvatarSource src) {
        String avatarUrl = null;
        if (src.getAvatarUrls() != null) {
            Map<String, String> urls = src.getAvatarUrls();
            avatarUrl = urls.get("48x48");
            if (avatarUrl == null) {
                avatarUrl = urls.get("16x16");
            }
            if (avatarUrl == null) {
                avatarUrl = urls.entrySet().iterator().next().getValue();
            }
        }
        return avatarUrl;
    }
    
    /**
     * When AppUtils.getSyncNetworkState returns -1, it shows a short toast and returns without
     * fetching. Otherwise it starts HistoryFetchTask with the issue id boxed as a Long.
     */
    public void fetchIssueHistory(final Context context, final long issueId) {
        if (AppUtils.getSyncNetworkState(context) == -1) {
            Toast.makeText(context, R.string.err_network_not_available, Toast.LENGTH_SHORT).show();
            return;
        }
        new HistoryFetchTask(context).execute(Long.valueOf(issueId));
    }
}
