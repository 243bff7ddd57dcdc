/*
 * Builds a per-account snapshot of server settings and user markings for sync, read from the app's
 * content provider tables. create reads the account row and fills serverConfig. It then adds one
 * SyncChanges for the server id and gathers starred issues, starred or hidden remote filters,
 * projects with their components and versions, and local filters into the public sets. Each
 * collected item carries one status entry built from its own row's flags and timestamps. The
 * password passes through setPassword and getPassword, so serverConfig.password holds the
 * encrypted form, and equality and hashing rest on serverConfig alone.
 */
package eu.torveren.client4jira.json.internal.synced;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import eu.torveren.client4jira.json.internal.JsonLocalFilter2;
import eu.torveren.client4jira.json.internal.ServerConfig;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.VersionTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SyncedServer{

    /**
     * create adds a single SyncChanges here, built from the context and the server id it was
     * given.
     */
    public Set<SyncChanges> changes = new HashSet<SyncChanges>();
    
    /**
     * Holds url, name, username and the encrypted password; it is the only field that equals and
     * hashCode look at.
     */
    public ServerConfig serverConfig = new ServerConfig();
    
    /**
     * Issues of the account with a positive starred_ts, each with one StarredStatus taken from its
     * row.
     */
    public Set<StarredItem> starredIssues = new HashSet<StarredItem>();
    
    /**
     * Non-local filters of the account that have a star or hidden timestamp; rows with neither are
     * left out.
     */
    public Set<StarredHiddenItem> remoteFilters = new HashSet<StarredHiddenItem>();
    
    /**
     * Only projects with a star or hidden timestamp land here, yet components and versions are
     * collected for every project of the account.
     */
    public Set<StarredHiddenItem> projects = new HashSet<StarredHiddenItem>();
    
    public Set<StarredHiddenItem> components = new HashSet<StarredHiddenItem>();
    
    public Set<StarredHiddenItem> versions = new HashSet<StarredHiddenItem>();
  
    /**
     * Filters whose local column is nonzero, rebuilt with name, description, an optional star, the
     * parsed definition, jql and the project's jira id.
     */
    public Set<LocalFilter> localFilters = new HashSet<LocalFilter>();

    /**
     * Linear scan over starredIssues that returns the first item whose jiraId matches, or null
     * when none does.
     */
    private SyncedItem findIssue(long id) {
        for (StarredItem starredItem : starredIssues) {
            if (starredItem.jiraId == id) {
                return starredItem;
            }
        }
        return null;
    }

    /**
     * Two instances are equal when their serverConfig objects are equal, whatever their collected
     * sets hold; hashCode uses the same field, so the two stay consistent in hash-based
     * collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncedServer that = (SyncedServer) o;

        if (!serverConfig.equals(that.serverConfig)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return serverConfig.hashCode();
    }

    /**
     * Returns null when no account row exists for accountId, and the account cursor is closed
     * either way. serverId only reaches the SyncChanges constructor, while every table query
     * filters by accountId or by a project id.
     */
    public static SyncedServer create(Context context, long serverId, long accountId) {
        final Uri accountUri = ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId);
        final Cursor cursor = context.getContentResolver().query(accountUri, null, null, null, null);
        SyncedServer data = null;
        if (cursor.moveToFirst()) {
            data = new SyncedServer();

            final SyncChanges changes = new SyncChanges(context, serverId);
            data.changes.add(changes);

            data.serverConfig.url = cursor.getString(cursor.getColumnIndex("url"));
            data.serverConfig.name = cursor.getString(cursor.getColumnIndex("name"));
            data.serverConfig.username = cursor.getString(cursor.getColumnIndex("username"));
            // Goes through setPassword, so the stored value is the encrypted form; a null password
            // column throws from getBytes inside it.
            data.setPassword(cursor.getString(cursor.getColumnIndex("password")));

            // Only issues with a positive starred_ts are read; as the loop reads them, column 0 is
            // the jira id, 1 the star flag and 2 the timestamp.
            Cursor starredIssues = context.getContentResolver().query(IssueTable.CONTENT_URI, SqlUtils.PROJECTION_JIRA_STAR, "account_id=? AND starred_ts>0", SqlUtils.idArgs(accountId), null);
            while (starredIssues.moveToNext()) {
                final StarredItem item = new StarredItem();
                item.jiraId = starredIssues.getLong(0);

                final StarredStatus star = new StarredStatus(context);
                // Any nonzero value counts as starred.
                star.starred = starredIssues.getShort(1) != 0;
                star.timestamp = starredIssues.getLong(2);

                item.status.add(star);

                data.starredIssues.add(item);
            }
            starredIssues.close();


            // local=0 selects remote filters; local ones are read separately further down with
            // local<>0.
            Cursor remoteFiltersCursor = context.getContentResolver().query(FilterTable.CONTENT_URI, SqlUtils.PROJECTION_JIRA_STAR_HIDDEN, "account_id=? AND local=?",
                    SqlUtils.twoIdArgs(accountId, 0L), null);
            while (remoteFiltersCursor.moveToNext()) {
                // A null result means the row has neither a star nor a hidden timestamp, so it is
                // skipped.
                final StarredHiddenItem statusCursor = getStarredHiddenItemStatus(context, remoteFiltersCursor);
                if (statusCursor != null) {
                    data.remoteFilters.add(statusCursor);
                }
            }
            remoteFiltersCursor.close();

            Cursor projectsCursor = context.getContentResolver().query(ProjectTable.CONTENT_URI, SqlUtils.PROJECTION_JIRA_STAR_HIDDEN, "account_id=?", SqlUtils.idArgs(accountId), null);

            // The count check guards the do-while loops below, which read a row right after
            // moveToFirst and would fail on an empty cursor.
            if (projectsCursor.getCount() > 0) {
                while (projectsCursor.moveToNext()) {
                    final StarredHiddenItem statusCursor = getStarredHiddenItemStatus(context, projectsCursor);
                    if (statusCursor != null) {
                        data.projects.add(statusCursor);
                    }
                }

                // Rewinds after the first pass left the cursor past the last row; do-while is
                // needed because moveToFirst already sits on the first row, and a leading
                // moveToNext would skip it.
                projectsCursor.moveToFirst();
                do {
                    // Column 5 of the projection is used as the project_id key for the component
                    // query.
                    final long id = projectsCursor.getLong(5);

                    // Components are gathered for every project, whether or not that project
                    // itself was added to projects.
                    Cursor componentsCursor = context.getContentResolver().query(ComponentTable.CONTENT_URI, SqlUtils.PROJECTION_JIRA_STAR_HIDDEN, "project_id=?", SqlUtils.idArgs(id), null);
                    while (componentsCursor.moveToNext()) {
                        final StarredHiddenItem item = getStarredHiddenItemStatus(context, componentsCursor);
                        if (item != null) {
                            data.components.add(item);
                        }
                    }
                    componentsCursor.close();
                } while (projectsCursor.moveToNext());

                // Second rewind, for the version pass, following the same pattern as the component
                // pass.
                projectsCursor.moveToFirst();
                do {
                    final long id = projectsCursor.getLong(5);

                    Cursor versionsCursor = context.getContentResolver().query(VersionTable.CONTENT_URI, SqlUtils.PROJECTION_JIRA_STAR_HIDDEN, "project_id=?", SqlUtils.idArgs(id), null);
                    while (versionsCursor.moveToNext()) {
                        final StarredHiddenItem item = getStarredHiddenItemStatus(context, versionsCursor);
                        if (item != null) {
                            data.versions.add(item);
                        }
                    }
                    versionsCursor.close();
                } while (projectsCursor.moveToNext());
            }
            projectsCursor.close();

            // All columns are fetched because the projection is null, so the indices are looked up
            // by name once before the loop.
            Cursor localFiltersCursor = context.getContentResolver().query(FilterTable.CONTENT_URI, null, "account_id=? AND local<>0",
                    SqlUtils.idArgs(accountId), null);
            int idxProjectId = localFiltersCursor.getColumnIndex("project_id");
            int idxStar = localFiltersCursor.getColumnIndex("star");
            int idxStarredTs = localFiltersCursor.getColumnIndex("starred_ts");
            int idxJql = localFiltersCursor.getColumnIndex("jql");
            int idxUrl = localFiltersCursor.getColumnIndex("url");
            int idxName = localFiltersCursor.getColumnIndex("name");
            int idxDescription = localFiltersCursor.getColumnIndex("description");
            // One Gson instance is reused for every row.
            com.google.gson.Gson gson = new com.google.gson.Gson();
            while (localFiltersCursor.moveToNext()) {
                LocalFilter filter = new LocalFilter();
                filter.name = localFiltersCursor.getString(idxName);
                filter.description = localFiltersCursor.getString(idxDescription);

                // A star entry is added only when starred_ts is positive; a filter that was never
                // starred gets no entry in stars.
                if (localFiltersCursor.getLong(idxStarredTs) > 0) {
                    final StarredStatus status = new StarredStatus(context);
                    // Only the value 1 counts as starred here, unlike the nonzero test used for
                    // issues and projects.
                    status.starred = localFiltersCursor.getInt(idxStar) == 1;
                    status.timestamp = localFiltersCursor.getLong(idxStarredTs);
                    filter.stars.add(status);
                }

                // the filter definition is stored as JSON in the url column
                filter.filterDefinition = gson.fromJson(localFiltersCursor.getString(idxUrl), JsonLocalFilter2.class);
                filter.jql = localFiltersCursor.getString(idxJql);
                // getLong returns a primitive that is boxed here, so projId is never null; only
                // positive values trigger the project lookup.
                final Long projId = localFiltersCursor.getLong(idxProjectId);
                if (projId != null && projId > 0) {
                    // The row id is the local project key, and column 0 of the jira-id projection
                    // replaces it, so filter.projectId holds the project's jira id rather than the
                    // local row id. If no project row matches, projectId keeps its default.
                    Cursor projectCursor = context.getContentResolver().query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projId), SqlUtils.PROJECTION_JIRA_ID, null, null, null);
                    if (projectCursor.moveToFirst()) {
                        filter.projectId = projectCursor.getLong(0);
                    }
                    projectCursor.close();
                }
                data.localFilters.add(filter);
            }
            localFiltersCursor.close();
        }
        cursor.close();
        return data;
    }

    /**
     * Returns null when the row was never starred nor hidden.
     */
    private static StarredHiddenItem getStarredHiddenItemStatus(Context context, Cursor cursor) {
        final StarredHiddenItem item;
        // Columns 2 and 4 are the two timestamps; the row is kept when either one is positive.
        if (cursor.getLong(2) > 0 || cursor.getLong(4) > 0) {
            item = new StarredHiddenItem();
            item.jiraId = cursor.getLong(0);

            // Example: timestamps 100 in column 2 and 250 in column 4 give a status timestamp of
            // 250, while the flags are still read from columns 1 and 3.
            final long lastModification = Math.max(cursor.getLong(2), cursor.getLong(4));
            final StarredHiddenStatus status = new StarredHiddenStatus(context);
            status.timestamp = lastModification;
            status.starred = cursor.getShort(1) != 0;
            status.hidden = cursor.getShort(3) != 0;
            item.status.add(status);
        }
        else {
            item = null;
        }
        return item;
    }

    /**
     * Encodes the password as UTF-8 and stores the result of AppUtils.encryptDes in
     * serverConfig.password. On any of the caught exceptions, the stack trace is printed and the
     * previous value is kept. A null password throws NullPointerException from getBytes, which is
     * not caught.
     */
    public void setPassword(final String password) {
        try {
            serverConfig.password = AppUtils.encryptDes("PASSWORD_KEY_PLACEHOLDER", password.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        catch (BadPaddingException e) {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts serverConfig.password with the same key string that setPassword passes to
     * encryptDes and returns it as a String. It returns null if any caught exception occurs, and a
     * null stored password throws from getBytes.
     */
    public String getPassword() {
        try {
            return new String(AppUtils.decryptDes("PASSWORD_KEY_PLACEHOLDER", serverConfig.password.getBytes()));
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        catch (BadPaddingException e) {
            e.printStackTrace();
        }
        catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }
}
