/*
 * Writes issue records parsed from server JSON into the local content provider for one account,
 * inserting or updating rows so that the local copy matches the response. saveIssueWithPosition
 * upserts the issue row by key and then brings each related set in line with the JSON, one
 * applyBatch per section: comments, labels, subtasks, components, fix and affected versions,
 * links, attachments, synced worklogs, changelog, filter membership, watchers and custom fields.
 * Lookup rows are found or created through per-instance maps from server id, user name or key to
 * local row id. Those maps, the projectId field and the pending and processed key sets are shared
 * by every call on one instance. syncRelatedIssues drains the pending keys by fetching them in
 * rounds.
 */
package eu.torveren.client4jira.lib;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.AbstractJiraJsonParseIdObject;
import eu.torveren.client4jira.json.JsonAttachment;
import eu.torveren.client4jira.json.JsonChangelogRecord;
import eu.torveren.client4jira.json.JsonComment;
import eu.torveren.client4jira.json.JsonComponent;
import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.json.JsonIssueLink;
import eu.torveren.client4jira.json.JsonIssueType;
import eu.torveren.client4jira.json.JsonIssueWatchers;
import eu.torveren.client4jira.json.JsonIssueWorklog;
import eu.torveren.client4jira.json.JsonPriority;
import eu.torveren.client4jira.json.JsonProjectHeader;
import eu.torveren.client4jira.json.JsonResolution;
import eu.torveren.client4jira.json.JsonSearchResult;
import eu.torveren.client4jira.json.JsonStatus;
import eu.torveren.client4jira.json.JsonUser;
import eu.torveren.client4jira.json.JsonVersion;
import eu.torveren.client4jira.json.JsonWorklog;
import eu.torveren.client4jira.provider.AttachmentTable;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.CustomFieldTable;
import eu.torveren.client4jira.provider.HistoryTable;
import eu.torveren.client4jira.provider.IssueCustomFieldTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.IssueTypeTable;
import eu.torveren.client4jira.provider.LabelContract;
import eu.torveren.client4jira.provider.LinkFilterIssueContract;
import eu.torveren.client4jira.provider.LinkIssueAffectsVersionContract;
import eu.torveren.client4jira.provider.LinkedIssueComponentTable;
import eu.torveren.client4jira.provider.LinkedIssueFixVersionTable;
import eu.torveren.client4jira.provider.LinkedIssueLabelTable;
import eu.torveren.client4jira.provider.LinkedIssueWatcherTable;
import eu.torveren.client4jira.provider.LinkedIssuesTable;
import eu.torveren.client4jira.provider.PriorityTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.ResolutionTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.StatusTable;
import eu.torveren.client4jira.provider.UserTable;
import eu.torveren.client4jira.provider.VersionTable;
import eu.torveren.client4jira.provider.WorklogTable;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The lookup maps below live as long as the instance and are never cleared, so once a row id is
 * cached it is reused for every later call on this instance without querying the provider again.
 */
public class IssueSyncer {

    /**
     * Local account row id. It scopes every lookup and insert of users, projects, issues, labels,
     * links and the shared lookup tables.
     */
    private final long accountId;
    private final ContentResolver contentResolver;
    /**
     * When true, the server's watching flag is also written to the star column of every issue row
     * that carries watch data.
     */
    private boolean starredIsWatched = false;
    /**
     * When non-null, saveIssueWithPosition links each saved issue to this filter row in
     * LinkFilterIssueContract.
     */
    private Long filterId;
    /**
     * Project used to scope component and version lookups. The second constructor gives it a
     * starting value. Each issue with a project header then overwrites it, including parents saved
     * through saveIssueWithParent, and it becomes null when that project key is not found locally.
     */
    private Long projectId;

    /**
     * Only reads the starred-is-watched preference; projectId stays null until an issue with a
     * project header is saved.
     */
    public IssueSyncer(Context context, long accountId) {
        contentResolver = context.getContentResolver();
        this.accountId = accountId;
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        starredIsWatched = defaultPreferences.getBoolean(context.getString(R.string.pk_jira_starred_is_watched), false);
    }

    /**
     * Same as the other constructor but seeds projectId, so components and versions can be
     * resolved for issues whose JSON carries no project header.
     */
    public IssueSyncer(Context context, long accountId, long projectId) {
        contentResolver = context.getContentResolver();
        this.projectId = projectId;
        this.accountId = accountId;
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        starredIsWatched = defaultPreferences.getBoolean(context.getString(R.string.pk_jira_starred_is_watched), false);
    }

    /**
     * Must be set before issues are saved for them to be linked to the filter; null turns filter
     * linking off.
     */
    public void setFilterId(Long filterId) {
        this.filterId = filterId;
    }

    public Long getFilterId() {
        return filterId;
    }

    /**
     * Server id to local row id caches for the shared lookup tables, filled by resolveLookupId and
     * by the component and version sections.
     */
    private final Map<Long, Long> issueTypeIds = new HashMap<Long, Long>();
    private final Map<Long, Long> resolutionIds = new HashMap<Long, Long>();
    private final Map<Long, Long> priorityIds = new HashMap<Long, Long>();
    private final Map<Long, Long> statusIds = new HashMap<Long, Long>();
    /**
     * Component and version caches are keyed by server id alone, although their provider lookups
     * also filter by projectId.
     */
    private final Map<Long, Long> componentIds = new HashMap<Long, Long>();
    private final Map<Long, Long> versionIds = new HashMap<Long, Long>();
    /**
     * User name to local user row id, filled by resolveUserId.
     */
    private final Map<String, Long> userIdsByName = new HashMap<String, Long>();
    /**
     * Project key to local project row id. Only keys that were found in the provider are stored.
     */
    private final Map<String, Long> projectIdsByKey = new HashMap<String, Long>();
    /**
     * Issue key to local issue row id, filled by both save methods and by the subtask section.
     */
    private final Map<String, Long> issueIdsByKey = new HashMap<String, Long>();
    /**
     * Keys of parents, subtasks and linked issues met while saving. syncRelatedIssues fetches
     * those not yet processed.
     */
    private final Set<String> pendingKeys = new HashSet<String>();
    /**
     * Keys saved in full through saveIssueWithPosition. saveIssueWithParent does not add to this
     * set, so issues saved only in short form stay pending.
     */
    private final Set<String> processedKeys = new HashSet<String>();

    /**
     * Returns the local row id for a user. It checks the name cache first, then queries by account
     * and name, and inserts a new row when neither finds one. The result is cached in every case.
     * A null user gives null without touching the provider. Example: the first call for name "a"
     * runs one query and possibly one insert; the next call for "a" returns the cached id
     * directly.
     */
    public Long resolveUserId(JsonUser user) {
            if (user == null) return null;


            Long dbUserId = userIdsByName.get(user.name);
            if (dbUserId == null) {
                // Try and find an existing user
                Cursor c = contentResolver.query(
                        UserTable.CONTENT_URI,
                        SqlUtils.PROJECTION_ID,
                        "account_id=? AND name=?",
                        new String[] {String.valueOf(accountId), user.name},
                        null);
                try {
                    if (c.moveToFirst()) {
                        dbUserId = c.getLong(0);
                    }
                } catch (Exception e) {
                    // A failed query is only logged; dbUserId stays null, so the code falls
                    // through to inserting a new user row.
                    JiraLog.logThrowable(e);
                }
                finally {
                    c.close();
                }
                if (dbUserId == null) {
                    ContentValues values = new ContentValues();
                    values.put("account_id", accountId);
                    values.put("active", user.active);
                    values.put("avatar_url", JiraSyncer.getAvatarUrl(user));
                    values.put("display_name", user.displayName);
                    values.put("email", user.emailAddress);
                    values.put("name", user.name);
                    values.put("url", user.self);
                    // The insert returns the new row's URI, and parseId takes the trailing numeric
                    // segment as the row id.
                    Uri userUri = contentResolver.insert(UserTable.CONTENT_URI, values);
                    dbUserId = ContentUris.parseId(userUri);
                }
                userIdsByName.put(user.name, dbUserId);
            }
            return dbUserId;
    }

    /**
     * Null-safe conversion, used for worklog timestamps that may be missing from the JSON.
     */
    private Long toMillis(Calendar timestamp) {
        return timestamp != null ? timestamp.getTimeInMillis() : null;
    }

    /**
     * Delegates with position -1. A negative position means no position_in_filter value is written
     * or changed.
     */
    public Long saveIssue(JsonIssue json) throws OperationApplicationException, RemoteException {
        return saveIssueWithPosition(json, -1);
    }

    /**
     * Short save used for parents and subtasks embedded in another issue's JSON. It upserts only
     * the issue row and does not reconcile comments, labels, versions or other child data. It also
     * does not mark the key processed, so the full record can be fetched later through
     * pendingKeys. parentId is written as parent_id unless the JSON names a parent of its own.
     */
    private Long saveIssueWithParent(JsonIssue json, Long parentId) {
        ContentValuesBuilder issueValues = new ContentValuesBuilder(this);

        issueValues.putLong("assignee_id", resolveUserId(json.fields.assignee));
        issueValues.putCalendar("created", json.fields.created);


        // The rendered HTML description is preferred and flagged as HTML. If neither the rendered
        // nor the raw description is present, no description value is put at all.
        if (json.renderedFields != null && json.renderedFields.description != null) {
            if (json.renderedFields.description != null) {
                issueValues.putString("description", json.renderedFields.description);
                issueValues.putBoolean("description_is_html", true);
            }
        } else if (json.fields.description != null) {
            issueValues.putString("description", json.fields.description);
            issueValues.putBoolean("description_is_html", false);
        }

        issueValues.putString("environment", json.fields.environment);
        issueValues.putLong("jira_id", json.id);
        issueValues.putString("key", json.key);
        issueValues.putString("name", json.fields.summary);
        issueValues.putLong("issue_type_id", resolveIssueTypeId(json));
        issueValues.putLong("priority_id", resolvePriorityId(json));
        issueValues.putLong("status_id", resolveStatusId(json));
        issueValues.putLong("resolution_id", resolveResolutionId(json));
        issueValues.putLong("reporter_id", resolveUserId(json.fields.reporter));
        // Watch data is optional. Without it, neither watching nor star is put.
        if (json.fields.watches != null) {
            issueValues.putBoolean("watching", json.fields.watches.isWatching);

            if (starredIsWatched) {
                issueValues.putBoolean("star", json.fields.watches.isWatching);
            }
        }
        issueValues.putLong("account_id", accountId);
        if (json.fields.timetracking != null) {
            issueValues.putString("time_spent", json.fields.timetracking.timeSpent);
            issueValues.putString("remaining_estimate",
                                  json.fields.timetracking.remainingEstimate);
        }

        issueValues.putCalendar("resolution_date", json.fields.resolutiondate);
        issueValues.putCalendar("updated", json.fields.updated);
        issueValues.putDate("due_date", json.fields.duedate);
        issueValues.putString("url", json.self);
        // Stamped with the local clock at save time, not taken from the server.
        issueValues.putLong("last_refresh", System.currentTimeMillis());

        JsonProjectHeader projectHeader = json.fields.project;

        // Projects are only looked up here, never inserted. This assigns the shared projectId
        // field, so a parent saved here changes the project used by later sections of the calling
        // save.
        if (projectHeader != null) {
            projectId = projectIdsByKey.get(projectHeader.key);
            if (projectId == null) {
                // Try and find an existing project
                Cursor q = contentResolver.query(
                        ProjectTable.CONTENT_URI,
                        SqlUtils.PROJECTION_ID,
                        "account_id=? AND key=?",
                        new String[] {String.valueOf(accountId), projectHeader.key},
                        null);
                try {
                    if (q.moveToFirst()) {
                        projectId = q.getLong(0);
                        projectIdsByKey.put(projectHeader.key, projectId);
                    }
                } catch (Exception e) {
                    JiraLog.logThrowable(e);
                }
                finally {
                    q.close();
                }
            }
            issueValues.putLong("project_id", projectId);
        }

        // A parent embedded in this JSON is saved first, recursively and with no parent id of its
        // own, so its row id can go into parent_id. Its key is queued so the full record is
        // fetched later.
        if (json.fields.parent != null) {

            JiraLog.verboseTagged("Helper",
                         new Object[]{"Processing parent of ", json.key, " key ", json.fields.parent.key});

            long create = saveIssueWithParent(json.fields.parent, null);


            issueValues.putLong("parent_id", create);

            JiraLog.debugTagged("Helper", new Object[]{"Adding to issues to process: ", json.fields.parent.key});

            pendingKeys.add(json.fields.parent.key);
        } else {
            // With no parent in the JSON, parentId comes from the caller. The subtask section
            // passes the owning issue's id; the parent path passes null.
            issueValues.putLong("parent_id", parentId);
        }

        // The issue is matched by account and key, first from the cache and then from the
        // provider. The update call targets that row by its id URI.
        Long dbIssueId = issueIdsByKey.get(json.key);
        if (dbIssueId == null) {
            // Try and find an existing issue
            Cursor c = contentResolver.query(
                    IssueTable.CONTENT_URI,
                    SqlUtils.PROJECTION_ID,
                    "account_id=? AND key=?",
                    new String[]{String.valueOf(accountId), json.key},
                    null);
            try {
                if (c.moveToFirst()) {
                    dbIssueId = c.getLong(0);
                }
            } catch (Exception e) {
                JiraLog.logThrowable(e);
            } finally {
                c.close();
            }
        }
        if (dbIssueId == null) {
                    // Insert
                    Uri u = contentResolver.insert(IssueTable.CONTENT_URI, issueValues.values);
                    dbIssueId = ContentUris.parseId(u);
        } else {
                    contentResolver.update(ContentUris.withAppendedId(IssueTable.CONTENT_URI, dbIssueId), issueValues.values, null, null);

        }

        // Caching the id lets later saves and the subtask section of this instance skip the
        // provider query for this key.
        if (dbIssueId != null) {
            issueIdsByKey.put(json.key, dbIssueId);
        }

        return dbIssueId;

    }

    /**
     * Full save of one issue. It upserts the issue row, then brings each related table in line
     * with the JSON, applying one batch per section, so sections committed earlier stay in place
     * if a later one throws. position is written to the filter link only when it is 0 or more. It
     * returns the local issue row id.
     */
    public Long saveIssueWithPosition(JsonIssue json, int position)
            throws OperationApplicationException, RemoteException {

        // Start time for the duration logged at the end of the method.
        long startTime = System.currentTimeMillis();

        // Formats created only when present; a missing created date is logged by the null guard
        // further down.
        JiraLog.debugTagged("Helper", new Object[]{"Issue: ", json.key, " created ", json.fields.created != null ? DateFormats.DATE_MINUTE_FORMAT.format(json.fields.created.getTimeInMillis()) : null});

        ContentValues values = new ContentValues();

        // Resolving the reporter and assignee may insert user rows before the issue row itself
        // exists.
        values.put("assignee_id", resolveUserId(json.fields.assignee));
        if (json.fields.created != null) {
            values.put("created", json.fields.created.getTimeInMillis());
        } else {
            JiraLog.warnTagged("Helper", new Object[]{json.key, " Created date is null "});
        }

        // Unlike saveIssueWithParent, a description value is always put here. When both rendered
        // and raw descriptions are missing, the stored description is set to null.
        if (json.renderedFields != null && json.renderedFields.description != null) {
            values.put("description", json.renderedFields.description);
            values.put("description_is_html", true);
        } else {
            values.put("description", json.fields.description);
            values.put("description_is_html", false);
        }

        values.put("environment", json.fields.environment);
        values.put("jira_id", json.id);
        values.put("key", json.key);
        values.put("name", json.fields.summary);
        values.put("issue_type_id", resolveIssueTypeId(json));
        values.put("priority_id", resolvePriorityId(json));
        values.put("status_id", resolveStatusId(json));
        values.put("resolution_id", resolveResolutionId(json));
        values.put("reporter_id", resolveUserId(json.fields.reporter));
        if (json.fields.watches != null) {
            values.put("watching", json.fields.watches.isWatching);

            if (starredIsWatched) {
                values.put("star", json.fields.watches.isWatching);
            }
        }
        values.put("account_id", accountId);
        if (json.fields.timetracking != null) {
            values.put("time_spent", json.fields.timetracking.timeSpent);
            values.put("remaining_estimate", json.fields.timetracking.remainingEstimate);
        }

        // An explicit null clears a stored resolution date when the server no longer reports one.
        if (json.fields.resolutiondate == null) {
            values.putNull("resolution_date");
        } else {
            values.put("resolution_date", json.fields.resolutiondate.getTimeInMillis());
        }

        // updated is only written when present, so an existing value is kept if the JSON lacks it.
        if (json.fields.updated != null) {
            values.put("updated", json.fields.updated.getTimeInMillis());
        }
        // duedate is a Date, so getTime gives epoch milliseconds. An explicit null clears an old
        // due date.
        if (json.fields.duedate != null) {
            values.put("due_date", json.fields.duedate.getTime());
        } else {
            values.putNull("due_date");
        }
        values.put("url", json.self);
        values.put("last_refresh", System.currentTimeMillis());

        JsonProjectHeader projectHeader = json.fields.project;



        // Same project resolution as in saveIssueWithParent; it also overwrites the projectId
        // field used by the component and version sections below.
        if (projectHeader != null) {
            projectId = projectIdsByKey.get(projectHeader.key);
            if (projectId == null) {
                // Try and find an existing project
                Cursor q = contentResolver.query(
                        ProjectTable.CONTENT_URI,
                        SqlUtils.PROJECTION_ID,
                        "account_id=? AND key=?",
                        new String[] {String.valueOf(accountId), projectHeader.key},
                        null);
                try {
                    if (q.moveToFirst()) {
                        projectId = q.getLong(0);
                        projectIdsByKey.put(projectHeader.key, projectId);
                    }
                } finally {
                    q.close();
                }
            }
            values.put("project_id", projectId);
        }

        // The embedded parent is saved in short form first so its row id can be stored, and its
        // key is queued for a full fetch.
        if (json.fields.parent != null) {

            JiraLog.verboseTagged("Helper",
                         new Object[]{"Processing parent of ", json.key, " key ", json.fields.parent.key});

            long create = saveIssueWithParent(json.fields.parent, null);

            values.put("parent_id", create);

            JiraLog.debugTagged("Helper", new Object[]{"Adding to issues to process: ", json.fields.parent.key});

            pendingKeys.add(json.fields.parent.key);
        } else {
            // An explicit null detaches the issue from a parent it had before.
            values.putNull("parent_id");
        }

        // Existing row found by key, first from the cache and then from the provider; absent means
        // insert, present means update by id.
        Long dbKeyId = issueIdsByKey.get(json.key);
        if (dbKeyId == null) {
            // Try and find an existing issue
            Cursor c = contentResolver.query(
                    IssueTable.CONTENT_URI,
                    SqlUtils.PROJECTION_ID,
                    "account_id=? AND key=?",
                    new String[]{String.valueOf(accountId), json.key},
                    null);
            try {
                if (c.moveToFirst()) {
                   dbKeyId = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        if (dbKeyId == null) {

            // Insert

            Uri nuIssue = contentResolver.insert(
                    IssueTable.CONTENT_URI,
                    values);
            dbKeyId = ContentUris.parseId(nuIssue);
            // The log formats the created and updated values taken from the ContentValues just
            // written.
            JiraLog.verboseTagged("HelperDB", new Object[]{"NEW Issue created: ", json.key, "  ", dbKeyId,
                    " assignee ", values.get("assignee_id"),
                    " created ", DateFormats.DATE_MINUTE_FORMAT.format(values.get("created")),
                    " updated ", DateFormats.DATE_MINUTE_FORMAT.format(values.get("updated"))});

        } else {
            // Issue already exists
            contentResolver.update(ContentUris.withAppendedId(
                    IssueTable.CONTENT_URI, dbKeyId),
                    values,
                    null,
                    null);


            JiraLog.verboseTagged("HelperDB", new Object[]{"Issue exists: ", json.key, "   ", dbKeyId,
                    " assignee ", values.get("assignee_id"),
                    " created ", DateFormats.DATE_MINUTE_FORMAT.format(values.get("created")),
                    " updated ", DateFormats.DATE_MINUTE_FORMAT.format(values.get("updated"))});
        }

        if (dbKeyId != null) {
            issueIdsByKey.put(json.key, dbKeyId);
        }

        // Marks the key as fully saved, which removes it from getUnprocessedPendingKeys.
        processedKeys.add(json.key);

        JiraLog.debugTagged("Helper", new Object[]{json.key, " processed"});

        // We want this as a string

        String dbIssueIdString = String.valueOf(dbKeyId);

        // One batch list and one id set are reused by every section below. Each section clears
        // both after applying, so ids from one table never leak into the next.
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        Set<Long> existingIds = new HashSet<Long>();

        // Comments are reconciled only when the JSON carries a comment block. The stored server
        // ids of the issue's comments are collected, each JSON comment is upserted, and stored ids
        // missing from the JSON are deleted. Example: stored {1,2,3} and JSON {2,3,4} give updates
        // for 2 and 3, an insert for 4 and a delete for 1.
        if (json.fields.comment != null) {
            Cursor c = contentResolver.query(
                    CommentTable.CONTENT_URI,
                    new String[]{"jira_id"},
                    "issue_id=?",
                    SqlUtils.idArgs(dbKeyId),
                    null);

            try {
                while (c.moveToNext()) {
                    existingIds.add(c.getLong(0));
                }
            } finally {
                c.close();
            }

            Set<Long> commentIds = new HashSet<Long>();
            // Each raw comment takes the rendered body of the rendered comment with the same id.
            // buildCommentOperation then stores that body as HTML.
            for (JsonComment j : json.fields.comment.comments) {
                j.parseId();
                commentIds.add(j.id);
                if (json.renderedFields != null && json.renderedFields.comment != null) {
                    for (JsonComment r : json.renderedFields.comment.comments) {
                        r.parseId();
                        // The first test covers two null ids or the same object. equals compares
                        // boxed values, since == on two distinct Long objects compares references.
                        if (j.id == r.id || (j.id != null && j.id.equals(r.id))) {
                            j.renderedBody = r.body;
                        }
                    }
                }
                // buildCommentOperation returns null when its lookup query throws; such comments
                // are skipped.
                ContentProviderOperation op = buildCommentOperation(dbKeyId, j);
                if (op != null) {
                    batch.add(op);
                }
            }
            existingIds.removeAll(commentIds);

            // Deletes match queued=0 only, so rows with any other queued value are kept even when
            // the server no longer lists them.
            for (long id : existingIds) {
                batch.add(ContentProviderOperation.newDelete(CommentTable.CONTENT_URI)
                        .withSelection("issue_id=? AND jira_id=? AND queued=0",
                                new String[]{dbIssueIdString, String.valueOf(id)})
                        .build());
            }

        }

        existingIds.clear();

        // Applies the comment operations; if the comment block was absent, the batch is empty.
        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        batch.clear();

        // Update labels

        if (json.fields.labels != null && !json.fields.labels.isEmpty()) {
            // Reads the issue's current labels through the ISSUE_LABELS view as name to _id. Each
            // label still in the JSON is removed from this map, and what remains is unlinked below
            // using that _id as label_id.
            Cursor existingLabelCursor = contentResolver
                    .query(ContentUris.withAppendedId(ProviderView.ISSUE_LABELS.uri, dbKeyId),
                            null,
                            null,
                            null,
                            null);
            Map<String, Long> labelMappings = new HashMap<String, Long>();
            try {
                int nameIndex = existingLabelCursor.getColumnIndex("name");
                int idIndex = existingLabelCursor.getColumnIndex("_id");
                while (existingLabelCursor.moveToNext()) {
                    labelMappings.put(existingLabelCursor.getString(nameIndex), existingLabelCursor.getLong(idIndex));
                }
            } finally {
                existingLabelCursor.close();
            }
            // Label rows are per account and created on demand. A newly created label always needs
            // a link, while an existing one is linked only if this issue has no link to it yet.
            for (String label : json.fields.labels) {
                JiraLog.verbose("Label: ", label);
                labelMappings.remove(label);
                Cursor c = contentResolver.query(
                        LabelContract.CONTENT_URI,
                        SqlUtils.PROJECTION_ID,
                        "name=? AND account_id=?",
                        new String[] {label, String.valueOf(accountId)},
                        null);
                long labelId;
                boolean newLinkRequired;
                try {
                    if (c.moveToFirst()) {
                        labelId = c.getLong(0);
                        newLinkRequired = false;
                    } else {
                        ContentValues labelValues = new ContentValues();
                        labelValues.put("name", label);
                        labelValues.put("account_id", accountId);
                        Uri labelUri = contentResolver.insert(LabelContract.CONTENT_URI, labelValues);
                        labelId = ContentUris.parseId(labelUri);
                        newLinkRequired = true;
                    }
                } finally {
                    c.close();
                }

                // Skip labels already linked to this issue
                if (!newLinkRequired) {
                    Cursor linkCursor = contentResolver.query(
                            LinkedIssueLabelTable.CONTENT_URI,
                            null,
                            "issue_id=? AND label_id=?",
                            SqlUtils.twoIdArgs(dbKeyId, labelId),
                            null);
                    try {
                        if (linkCursor.moveToFirst()) {
                            // -1 marks an existing link so the insert below is skipped; row ids
                            // returned by the provider are taken as positive by the labelId > 0
                            // test.
                            labelId = -1;
                        }
                    } finally {
                        linkCursor.close();
                    }
                }
                if (labelId > 0) {
                    ContentValues linkValues = new ContentValues(2);
                    linkValues.put("issue_id", dbKeyId);
                    linkValues.put("label_id", labelId);
                    batch.add(
                            ContentProviderOperation.newInsert(LinkedIssueLabelTable.CONTENT_URI)
                                    .withValues(linkValues)
                                    .build());
                }
            }

            // Labels linked before but no longer in the JSON are unlinked; the label rows
            // themselves are kept.
            for (Long labelId : labelMappings.values()) {
                batch.add(
                        ContentProviderOperation.newDelete(LinkedIssueLabelTable.CONTENT_URI)
                                .withSelection("issue_id=? AND label_id=?",
                                                   SqlUtils.twoIdArgs(dbKeyId, labelId))
                                .build());
            }
        } else {
            // A missing or empty label list removes every label link of this issue.
            batch.add(
                    ContentProviderOperation.newDelete(LinkedIssueLabelTable.CONTENT_URI)
                            .withSelection("issue_id=?", SqlUtils.idArgs(dbKeyId))
                            .build());

        }

        existingIds.clear();

        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        batch.clear();

        // Update subtasks
        if (json.fields.subtasks != null && !json.fields.subtasks.isEmpty()) {
            // Current children are collected by parent_id. Each JSON subtask is resolved through
            // the key cache, then by server id, and saved in short form with this issue as parent
            // if still unknown. Stored children not listed in the JSON are detached by nulling
            // parent_id, not deleted.
            Cursor existingSubtasksCursor =
                    contentResolver.query(IssueTable.CONTENT_URI,
                                          SqlUtils.PROJECTION_ID,
                                          "parent_id=?",
                                          SqlUtils.idArgs(dbKeyId),
                                          null);
            try {
                while (existingSubtasksCursor.moveToNext()) {
                    existingIds.add(existingSubtasksCursor.getLong(0));
                }
            } finally {
                existingSubtasksCursor.close();
            }

            for (JsonIssue subtask : json.fields.subtasks) {
                Long subtaskId = issueIdsByKey.get(subtask.key);
                JiraLog.verbose("Helper", "SUBTASK FOUND ID: ", subtaskId, " ", subtask.key, " ", subtask.id);
                // Not cached: look it up by Jira ID and account ID
                if (subtaskId == null) {
                    Cursor subtaskCursor = contentResolver.query(
                            IssueTable.CONTENT_URI,
                            SqlUtils.PROJECTION_ID,
                            "jira_id=? AND account_id=?",
                            SqlUtils.twoIdArgs(subtask.id, accountId),
                            null);
                    try {
                        if (subtaskCursor.moveToFirst()) {
                            subtaskId = subtaskCursor.getLong(0);
                            JiraLog.verbose("Helper", "Subtask found in DB ", subtaskId);
                        }
                    } finally {
                        subtaskCursor.close();
                    }
                }

                if (subtaskId == null) {
                    JiraLog.warn(new Object[]{"Helper", "Subtask ID still null"});

                        JiraLog.verboseTagged("Helper", new Object[]{"Processing subtask key ", subtask.key});
                        subtaskId = saveIssueWithParent(subtask, dbKeyId);
                        JiraLog.verboseTagged("Helper", new Object[]{"Subtask created ", subtaskId, " key ", subtask.key});
                }
                // Every listed subtask is cached and queued for a full fetch, and removed from the
                // set of children to detach. A subtask already stored keeps its row unchanged
                // here.
                issueIdsByKey.put(subtask.key, subtaskId);
                pendingKeys.add(subtask.key);
                existingIds.remove(subtaskId);
            }

            for (long id : existingIds) {
                batch.add(ContentProviderOperation.newUpdate(IssueTable.CONTENT_URI)
                                  .withValue("parent_id", null)
                                  .withSelection("_id=?",
                                                 SqlUtils.idArgs(id))
                                  .build());
            }

        } else {
            // Clear sub tasks
            batch.add(ContentProviderOperation.newUpdate(IssueTable.CONTENT_URI)
                              .withValue("parent_id", null)
                              .withSelection("parent_id=?",
                                             SqlUtils.idArgs(dbKeyId))
                              .build());
        }

        existingIds.clear();

        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        batch.clear();

        // Update components
        if (json.fields.components != null) {
            Set<Long> jsonComponentIds = new HashSet<Long>();

            Cursor c = contentResolver.query(LinkedIssueComponentTable.CONTENT_URI,
                                             new String[] {"component_id"},
                                             "issue_id=?",
                                             SqlUtils.idArgs(dbKeyId),
                                             null);
            try {
                while (c.moveToNext()) {
                    existingIds.add(c.getLong(0));
                }
            } finally {
                c.close();
            }

            for (JsonComponent jsonComponent : json.fields.components) {
                Long dbComponentId = componentIds.get(jsonComponent.id);
                // Lookup or insert needs both the component's server id and a project id.
                // Otherwise dbComponentId stays null and the component is skipped, without a link.
                if (dbComponentId == null &&
                        (jsonComponent.id != null && projectId != null) ) {
                    Cursor componentCursor = contentResolver.query(
                            ComponentTable.CONTENT_URI,
                            SqlUtils.PROJECTION_ID,
                            "jira_id=? AND project_id=?",
                            SqlUtils.twoIdArgs(jsonComponent.id, projectId),
                            null);
                    try {
                        if (componentCursor.moveToFirst()) {
                            dbComponentId = componentCursor.getLong(0);
                            componentIds.put(jsonComponent.id, dbComponentId);
                        } else {
                            // Populate auxiliary values
                            ContentValues dbComponentValues = new ContentValues();
                            dbComponentValues.put("description", jsonComponent.description);
                            dbComponentValues.put("jira_id", jsonComponent.id);
                            dbComponentValues.put("name", jsonComponent.name);
                            dbComponentValues.put("project_id", projectId);
                            dbComponentValues.put("url", jsonComponent.self);
                            Uri componentUri = contentResolver.insert(
                                    ComponentTable.CONTENT_URI,
                                    dbComponentValues);
                            dbComponentId = ContentUris.parseId(componentUri);
                            componentIds.put(jsonComponent.id, dbComponentId);
                        }
                    } finally {
                        componentCursor.close();
                    }
                }
                if (dbComponentId != null) {
                    jsonComponentIds.add(dbComponentId);
                    // A component already linked is removed from existingIds so it survives the
                    // delete loop; one not yet linked gets a link insert.
                    if (existingIds.contains(dbComponentId)) {
                        existingIds.remove(dbComponentId);
                    } else {
                        ContentValues linkValues = new ContentValues(2);
                        linkValues.put("component_id", dbComponentId);
                        linkValues.put("issue_id", dbKeyId);
                        batch.add(ContentProviderOperation.newInsert(LinkedIssueComponentTable.CONTENT_URI)
                                .withValues(linkValues)
                                .build());
                    }
                }
            }

            // Links to components no longer in the JSON are deleted; the component rows remain.
            for (Long id : existingIds) {
                batch.add(ContentProviderOperation.newDelete(LinkedIssueComponentTable.CONTENT_URI)
                        .withSelection("component_id=? AND issue_id=?",
                                SqlUtils.twoIdArgs(id, dbKeyId))
                        .build());
            }
        }

        existingIds.clear();

        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        batch.clear();

        // Fix-version links are read before the null check, so a missing fixVersions list deletes
        // every fix-version link of the issue, unlike the component section.
        Cursor fixVersionCursor = contentResolver.query(LinkedIssueFixVersionTable.CONTENT_URI,
                new String[] {"version_id"},
                "issue_id=?",
                SqlUtils.idArgs(dbKeyId),
                null);

        try {
            while (fixVersionCursor.moveToNext()) {
                existingIds.add(fixVersionCursor.getLong(0));
            }
        } finally {
            fixVersionCursor.close();
        }

        if (json.fields.fixVersions != null) {
            Set<Long> fixVersionIds = new HashSet<Long>();
            for (JsonVersion v : json.fields.fixVersions) {
                Long versionId = null;
                if (versionIds.containsKey(v.id)) {
                    versionId = versionIds.get(v.id);
                } else {

                    JiraLog.debug(new Object[]{"Checking version exists; v.id=", v.id, "; project ID: ", projectId});

                    // Versions unknown locally are inserted with archived and released set to
                    // false, with the release dates copied as given.
                    if ( v.id != null && projectId != null) {
                        Cursor versionCursor = contentResolver.query(
                                VersionTable.CONTENT_URI,
                                SqlUtils.PROJECTION_ID,
                                "jira_id=? AND project_id=?",
                                SqlUtils.twoIdArgs(v.id, projectId),
                                null);
                        try {
                            if (versionCursor.moveToFirst()) {
                                versionId = versionCursor.getLong(0);
                                versionIds.put(v.id, versionId);
                            } else {
                                // Populate auxiliary values
                                ContentValues versionValues = new ContentValues();
                                versionValues.put("description", v.description);
                                versionValues.put("jira_id", v.id);
                                versionValues.put("name", v.name);
                                versionValues.put("project_id", projectId);
                                versionValues.put("archived", false);
                                versionValues.put("released", false);
                                versionValues.put("release_date", v.releaseDate);
                                versionValues.put("user_release_date", v.userReleaseDate);

                                Uri versionUri = contentResolver.insert(VersionTable.CONTENT_URI, versionValues);
                                versionId = ContentUris.parseId(versionUri);
                                versionIds.put(v.id, versionId);
                            }
                        } finally {
                            versionCursor.close();
                        }
                    }
                }
                if (versionId != null) {
                    fixVersionIds.add(versionId);
                    if (existingIds.contains(versionId)) {
                        existingIds.remove(versionId);
                    } else {
                        ContentValues linkValues = new ContentValues(2);
                        linkValues.put("version_id", versionId);
                        linkValues.put("issue_id", dbKeyId);
                        batch.add(ContentProviderOperation.newInsert(LinkedIssueFixVersionTable.CONTENT_URI)
                                .withValues(linkValues)
                                .build());
                    }
                }
            }
        }
        // Deletes links whose version was not matched in the JSON, or every link when the list was
        // null.
        for (Long id : existingIds) {
            batch.add(ContentProviderOperation.newDelete(LinkedIssueFixVersionTable.CONTENT_URI)
                    .withSelection("version_id=? AND issue_id=?",
                            SqlUtils.twoIdArgs(id, dbKeyId))
                    .build());
        }

        existingIds.clear();

        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        batch.clear();

        // Affected versions follow the same pattern as fix versions, but use their own link table
        // and their own set of existing ids.
        Cursor affectsVersionCursor = contentResolver.query(
                LinkIssueAffectsVersionContract.CONTENT_URI,
                new String[] {"version_id"},
                "issue_id=?",
                SqlUtils.idArgs(dbKeyId),
                null);

        while (affectsVersionCursor.moveToNext()) {
            existingIds.add(affectsVersionCursor.getLong(0));
        }

        affectsVersionCursor.close();

        if (json.fields.versions != null) {

            Set<Long> affectsVersionIds = new HashSet<Long>();
            for (JsonVersion v : json.fields.versions) {
                Long versionId = null;

                if (versionIds.containsKey(v.id)) {
                    versionId = versionIds.get(v.id);
                } else {
                    // Only projectId is checked before this lookup, unlike the fix-version lookup,
                    // which also requires a version id.
                    if (projectId != null ) {
                        Cursor versionCursor = contentResolver.query(
                                VersionTable.CONTENT_URI,
                                SqlUtils.PROJECTION_ID,
                                "jira_id=? AND project_id=?",
                                SqlUtils.twoIdArgs(v.id, projectId),
                                null);


                        try {
                            if (versionCursor.moveToFirst()) {
                                versionId = versionCursor.getLong(0);
                                versionIds.put(v.id, versionId);
                            } else {
                                // Populate auxiliary values
                                ContentValues versionValues = new ContentValues();
                                versionValues.put("description", v.description);
                                versionValues.put("jira_id", v.id);
                                versionValues.put("name", v.name);
                                versionValues.put("project_id", projectId);
                                versionValues.put("archived", false);
                                versionValues.put("released", false);
                                versionValues.put("release_date", v.releaseDate);
                                versionValues.put("user_release_date", v.userReleaseDate);

                                Uri versionUri = contentResolver.insert(VersionTable.CONTENT_URI, versionValues);
                                versionId = ContentUris.parseId(versionUri);
                                versionIds.put(v.id, versionId);
                            }
                        } finally {
                            versionCursor.close();
                        }
                    }
                }
                if (versionId != null) {
                    affectsVersionIds.add(versionId);
                    if (existingIds.contains(versionId)) {
                        existingIds.remove(versionId);
                    } else {
                        ContentValues linkValues = new ContentValues(2);
                        linkValues.put("version_id", versionId);
                        linkValues.put("issue_id", dbKeyId);
                        batch.add(ContentProviderOperation.newInsert(LinkIssueAffectsVersionContract.CONTENT_URI)
                                .withValues(linkValues)
                                .build());
                    }
                }
            }
        }

        // Affected-version links not matched in the JSON are deleted, or all of them when the list
        // was null.
        for (Long id : existingIds) {
            batch.add(ContentProviderOperation.newDelete(LinkIssueAffectsVersionContract.CONTENT_URI)
                    .withSelection("version_id=? AND issue_id=?",
                            SqlUtils.twoIdArgs(id, dbKeyId))
                    .build());
        }

        existingIds.clear();

        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        batch.clear();

        // Collects every link row in which this issue is on either side. Rows matched below are
        // removed from the set, and the rest are deleted after the loop.
        Cursor existingLinks =
                contentResolver.query(LinkedIssuesTable.CONTENT_URI,
                              new String[] {"_id"},
                                      "inward_issue=? OR outward_issue=?",
                                      SqlUtils.twoIdArgs(dbKeyId, dbKeyId),
                                      null);

        while (existingLinks.moveToNext()) {
            existingIds.add(existingLinks.getLong(0));
        }

        existingLinks.close();


        // Update links
        if (json.fields.issuelinks != null && !json.fields.issuelinks.isEmpty()) {
            // Each JSON link names just one other issue, inward or outward; this issue takes the
            // other side. Example: on issue A, a link with outwardIssue B stores A's row and key
            // as inward, B's key and summary as outward, and B's row id only if B is already
            // stored.
            String[] projection = SqlUtils.PROJECTION_ID;
            JiraLog.verbose("Issue has links: ", json.fields.issuelinks.size());
            // Loop through current issue links
            for (JsonIssueLink link : json.fields.issuelinks) {

                // Existing links are matched by account and the link's server id, not by the
                // issues involved.
                String[] selectionArgs = {String.valueOf(accountId), link.id };

                ContentValues linkValues = new ContentValues();
                linkValues.put("account_id", accountId);
                linkValues.put("jira_id", link.id);
                linkValues.put("inward_label", link.type.inward);
                linkValues.put("outward_label", link.type.outward);

                // Get saved keys
                String keyToLookup = null;
                String columnToUse = null;
                if (link.inwardIssue == null) {
                    linkValues.put("inward_issue", dbKeyId);
                    linkValues.put("inward_key", json.key);
                    linkValues.put("inward_summary", json.fields.summary);
                    keyToLookup = link.outwardIssue.key;
                    linkValues.put("outward_key", link.outwardIssue.key);
                    linkValues.put("outward_summary", link.outwardIssue.fields.summary);
                    columnToUse = "outward_issue";
                } else {
                    linkValues.put("outward_issue", dbKeyId);
                    linkValues.put("outward_key", json.key);
                    linkValues.put("outward_summary", json.fields.summary);
                    keyToLookup = link.inwardIssue.key;
                    linkValues.put("inward_key", link.inwardIssue.key);
                    linkValues.put("inward_summary", link.inwardIssue.fields.summary);
                    columnToUse = "inward_issue";
                }

                // Get linked issue
                pendingKeys.add(keyToLookup);
                Cursor issueCursor = contentResolver.query(IssueTable.CONTENT_URI, projection,
                        "account_id=? AND key=?", new String[] {String.valueOf(accountId), keyToLookup}, null);
                try {
                    if (issueCursor.moveToFirst()) {
                        long linkedIssueId = issueCursor.getLong(0);
                        linkValues.put(columnToUse, linkedIssueId);
                    }
                } finally {
                    issueCursor.close();
                }

                // Existing link?
                Cursor findCursor = contentResolver.query(
                        LinkedIssuesTable.CONTENT_URI,
                        projection,
                        "account_id=? AND jira_id=?",
                        selectionArgs, null);
                ContentProviderOperation link_op = null;

                try {
                    if (findCursor.moveToFirst()) {
                        JiraLog.verbose("Link exists");
                        link_op = ContentProviderOperation.newUpdate(
                                ContentUris.withAppendedId(LinkedIssuesTable.CONTENT_URI, findCursor.getLong(0))).withValues(linkValues).build();
                        // A matched link is updated by id and taken out of the delete set.
                        existingIds.remove(findCursor.getLong(0));
                    } else {
                        link_op = ContentProviderOperation.newInsert(LinkedIssuesTable.CONTENT_URI).withValues(linkValues).build();
                    }
                } finally {
                    findCursor.close();
                }

                if (link_op != null) {
                    batch.add(link_op);
                }
            }

        } else {
            // Issue links no longer exist for this issue
            batch.add(ContentProviderOperation.newDelete(LinkedIssuesTable.CONTENT_URI)
                    .withSelection("inward_issue=? OR outward_issue=?",
                                   SqlUtils.twoIdArgs(dbKeyId, dbKeyId))
                    .build());
        }

        // Stored links of this issue that were not in the JSON are deleted by row id.
        for (Long id : existingIds) {
            batch.add(ContentProviderOperation.newDelete(LinkedIssuesTable.CONTENT_URI)
                    .withSelection("_id=?",
                            SqlUtils.idArgs(id))
                    .build());
        }

        existingIds.clear();

        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        batch.clear();

        // Update attachments

        Cursor getAttachments = contentResolver.query(AttachmentTable.CONTENT_URI,
                                        new String[] {"_id"}, "issue_id=?",
                SqlUtils.idArgs(dbKeyId), null);

        while (getAttachments.moveToNext()) {
            existingIds.add(getAttachments.getLong(0));
        }

        getAttachments.close();


        if (json.fields.attachment != null && !json.fields.attachment.isEmpty()) {
            for (JsonAttachment a : json.fields.attachment) {
                ContentProviderOperation attach_op=null;
                Cursor uCursor = contentResolver.query(
                        AttachmentTable.CONTENT_URI,
                        SqlUtils.PROJECTION_ID,
                        "url=?",
                        new String[] {a.self},
                        null);
                ContentValues attachValues = new ContentValues();
                attachValues.put("jira_id", a.id);
                attachValues.put("user_id", resolveUserId(a.author));
                attachValues.put("file_url", a.content);
                attachValues.put("created", a.created.getTimeInMillis());
                attachValues.put("filename", a.filename);
                attachValues.put("issue_id", dbKeyId );
                attachValues.put("mime_type", a.mimeType);
                attachValues.put("size", a.size);
                attachValues.put("url", a.self );
                attachValues.put("thumbnail", a.thumbnail );

                try {
                    if (uCursor.moveToFirst()) {
                        attach_op = ContentProviderOperation.newUpdate(AttachmentTable.CONTENT_URI)
                                .withSelection("_id=?",new String[] {String.valueOf(uCursor.getLong(0))})
                                .withValues(attachValues).build();
                        existingIds.remove(uCursor.getLong(0));
                    } else {
                        attach_op = ContentProviderOperation.newInsert(AttachmentTable.CONTENT_URI)
                                .withValues(attachValues).build();
                    }
                } finally {
                    uCursor.close();
                }
                if (attach_op != null) {
                    batch.add(attach_op);
                }
            }
        } else {
            // No attachments
            batch.add(ContentProviderOperation.newDelete(AttachmentTable.CONTENT_URI)
                    .withSelection("issue_id=?",
                            SqlUtils.idArgs(dbKeyId))
                    .build());
        }

        for (Long id : existingIds) {
            batch.add(ContentProviderOperation.newDelete(AttachmentTable.CONTENT_URI)
                    .withSelection("_id=?",
                                   SqlUtils.idArgs(id))
                    .build());
        }

        existingIds.clear();

        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        batch.clear();

        // No work log in the response: remove the synced worklogs of this issue
        if (json.fields.worklog == null) {
            batch.add(ContentProviderOperation.newDelete(WorklogTable.CONTENT_URI)
                    .withSelection("issue_id=? AND jira_id>0",
                                   SqlUtils.idArgs(dbKeyId))
                    .build());
        }

        existingIds.clear();

        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        batch.clear();

        // Changelog history is only inserted, never updated or deleted; see saveChangelog.
        saveChangelog(json, dbKeyId);


        // Filter membership: a missing link is inserted, with a position when one was given. An
        // existing link only has its position updated, and only when position is 0 or more.
        if (filterId != null) {
            Cursor cursor = contentResolver.query(
                    LinkFilterIssueContract.CONTENT_URI,
                    null,
                    "filter_id=? AND issue_id=?",
                    SqlUtils.twoIdArgs(filterId, dbKeyId), null);
            boolean found = cursor.moveToFirst();
            cursor.close();
            if (!found) {
                ContentValues v = new ContentValues();
                v.put("filter_id", filterId);
                v.put("issue_id", dbKeyId);
                if (position >= 0) {
                    v.put("position_in_filter", position);
                }
                contentResolver.insert(LinkFilterIssueContract.CONTENT_URI, v);
            } else if (position >= 0) {
                ContentValues v = new ContentValues();
                v.put("position_in_filter", position);
                contentResolver.update(LinkFilterIssueContract.CONTENT_URI, v,
                                       "filter_id=? AND issue_id=?",
                                       SqlUtils.twoIdArgs(filterId, dbKeyId));
            }
        }

        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);

        // saveWatchers finds the issue by the key inside the watchers object, so the issue key is
        // copied into it first.
        if (json.fields.watches != null) {
            json.fields.watches.key = json.key;
            JiraLog.debug(new Object[]{"Watchers: ", json.fields.watches.watchers});
        }
        saveWatchers(json.fields.watches);

        // Custom field values are replaced as a whole after the issue row exists.
        saveCustomFields(dbKeyId, json);

        JiraLog.debug(new Object[]{"Issue ", json.key, " processed in ", System.currentTimeMillis() - startTime, "ms"});

        return dbKeyId;
    }

    /**
     * Stores changelog entries that are new for this issue. Records repeated within the response
     * are skipped through seen, and a record whose server id is already stored is skipped
     * entirely. Each item of a new record becomes one row sharing that record's id. Example: a new
     * record 7 with two items gives two rows with jira_id 7. A null or empty changelog does
     * nothing.
     */
    public void saveChangelog(JsonIssue jsonIssue, long issueId) throws OperationApplicationException, RemoteException {
        if (jsonIssue.changelog != null && !jsonIssue.changelog.histories.isEmpty()) {
            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            Set<Long> seen = new HashSet<Long>();

            for (JsonChangelogRecord j : jsonIssue.changelog.histories) {
                if (!seen.contains(j.id)) {
                    final long recordId = j.id;
                    seen.add(recordId);
                    // The query only tests for existence; any row for this issue and record id
                    // means the record was saved before.
                    Cursor c = contentResolver.query(HistoryTable.CONTENT_URI,
                                                     SqlUtils.PROJECTION_JIRA_ID,
                                                     "issue_id=? AND jira_id=?",
                                                     SqlUtils.twoIdArgs(issueId, recordId),
                                                     null);
                    boolean exists = false;
                    try {
                        if (c.moveToFirst()) {
                            exists = true;
                        }
                    } catch (Exception e) {
                        JiraLog.logThrowable(e);
                    } finally {
                        c.close();
                    }
                    if (!exists) {
                        // Save changelog entry
                        for (Map<String, String> item : j.items) {
                            ContentValues values = new ContentValues();
                            values.put("jira_id", j.id);
                            values.put("issue_id", issueId);
                            values.put("user", j.author.displayName);
                            values.put("created", j.created.getTimeInMillis());
                            values.put("field", item.get("field"));
                            values.put("value_from", item.get("fromString"));
                            values.put("value_to", item.get("toString"));
                            batch.add(ContentProviderOperation.newInsert(HistoryTable.CONTENT_URI).withValues(values).build());
                        }
                    }
                }
            }

            // All new history rows are inserted in one batch.
            contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        }
    }

    /** Look up the {@link IssueTypeTable} row for this issue, or insert one */
    private Long resolveIssueTypeId(JsonIssue issue) {
        Long issueTypeId = null;
        if (issue.fields.issuetype != null) {
            final JsonIssueType issuetype = issue.fields.issuetype;
            issuetype.parseId();
            ContentValues extra = new ContentValues();
            extra.put("subtask", issuetype.subtask);
            issueTypeId = resolveLookupId(issueTypeIds, IssueTypeTable.CONTENT_URI, issuetype, extra);
        }
        return issueTypeId;
    }

    /** Look up the {@link PriorityTable} row for this issue, or insert one */
    private Long resolvePriorityId(JsonIssue issue) {
        Long priorityId = null;
        if (issue.fields.priority != null) {
            final JsonPriority priority = issue.fields.priority;
            priority.parseId();
            ContentValues extra = new ContentValues();
            extra.put("file_url", priority.iconUrl);
            extra.put("status_color", priority.statusColor);
            priorityId = resolveLookupId(priorityIds, PriorityTable.CONTENT_URI, priority, extra);
        }
        return priorityId;
    }

    /** Look up the {@link StatusTable} row for this issue, or insert one */
    public Long resolveStatusId(JsonIssue issue) {
        Long statusId = null;
        if (issue.fields.status != null) {
            statusId = resolveStatus(issue.fields.status);
        }
        return statusId;
    }

    /** Look up the {@link StatusTable} row for this status, or insert one */
    public Long resolveStatus(JsonStatus status) {
        Long statusId = null;
        if (status != null) {
            status.parseId();
            ContentValues extra = new ContentValues();
            extra.put("file_url", status.iconUrl);
            statusId = resolveLookupId(statusIds, StatusTable.CONTENT_URI, status, extra);
        }
        return statusId;
    }

    /** Look up the {@link ResolutionTable} row for this issue, or insert one */
    private Long resolveResolutionId(JsonIssue issue) {
        Long resolutionId = null;
        if (issue.fields.resolution != null) {
            final JsonResolution resolution = issue.fields.resolution;
            resolution.parseId();
            ContentValues extra = new ContentValues();
            extra.put("file_url", resolution.iconUrl);
            resolutionId = resolveLookupId(resolutionIds, ResolutionTable.CONTENT_URI, resolution, extra);
        }
        return resolutionId;
    }

    /** Look up a shared lookup table row, or insert a new one */
    private Long resolveLookupId(Map<Long, Long> cache, Uri tableUri,
                                 AbstractJiraJsonParseIdObject jsonObject,
                                 ContentValues extra) {
        Long result = cache.get(jsonObject.id);
        if (result == null) {
            Cursor c = contentResolver.query(
                    tableUri,
                    SqlUtils.PROJECTION_ID,
                    "account_id=? AND jira_id=?",
                    SqlUtils.twoIdArgs(accountId, jsonObject.id),
                    null);
            try {
                if (c.moveToFirst()) {
                    result = c.getLong(0);
                }
            } catch (Exception e) {
                // A failed query is logged and treated as not found, which leads to an insert.
                JiraLog.logThrowable(e);
            }
            finally {
                c.close();
            }
            if (result == null) {
                if (extra == null) {
                    extra = new ContentValues();
                }
                extra.put("account_id", accountId);
                extra.put("description", jsonObject.description);
                extra.put("jira_id", jsonObject.id);
                extra.put("name", jsonObject.name);
                extra.put("url", jsonObject.self);
                Uri resultUri = contentResolver.insert(tableUri, extra);
                result = ContentUris.parseId(resultUri);
            }

            cache.put(jsonObject.id, result);
        }
        return result;
    }

    /** Helper to find an issue ID */
    private Long findIssueId(String column, String value) {
        Long issueId = null;
        Cursor c = contentResolver.query(
                IssueTable.CONTENT_URI,
                SqlUtils.PROJECTION_ID,
                "account_id=? AND " + column + "=?",
                new String[] {String.valueOf(accountId), value}, null);
        try {
            if (c.moveToFirst()) {
                issueId = c.getLong(0);
            }
        } catch (Exception e) {
            JiraLog.errorWithThrowable("Caught exception: ", e);
        } finally {
            c.close();
        }
        return issueId;
    }

    /**
     * Brings the watcher links of a stored issue in line with the JSON. A null object, a null key
     * or an issue not found locally means nothing is done. A watch count of zero removes every
     * watcher link. A positive count with a null watcher list leaves the links untouched.
     */
    public void saveWatchers(JsonIssueWatchers json) throws OperationApplicationException, RemoteException {
        if (json == null || json.key == null) {
            return;
        }

        Long dbIssueId = findIssueId("key", json.key);

        if (dbIssueId == null) {
            JiraLog.warn(new Object[]{"Attempt to process unknown issue ", json.key});
            return;
        }

        if (json.watchCount == 0) {
            //No watchers
            contentResolver.delete(LinkedIssueWatcherTable.CONTENT_URI, "issue_id=?", SqlUtils.idArgs(dbIssueId));
        } else if (json.watchers != null) {
            Set<Long> ids = new HashSet<Long>();

            // Missing links are inserted one at a time; the deletes of users no longer watching
            // are batched below.
            for (JsonUser user : json.watchers) {
                Long dbUserId = resolveUserId(user);
                ContentValues values = new ContentValues();
                values.put("issue_id", dbIssueId);
                values.put("user_id", dbUserId);
                ids.add(dbUserId);
                Cursor c = contentResolver.query(
                        LinkedIssueWatcherTable.CONTENT_URI,
                        null,
                        "issue_id=? AND user_id=?",
                        SqlUtils.twoIdArgs(dbIssueId, dbUserId),
                        null);
                try {
                    // getCount is used as an existence test for the issue and user pair.
                    if (c.getCount() == 0) {
                        contentResolver.insert(LinkedIssueWatcherTable.CONTENT_URI, values);
                    }
                } finally {
                    c.close();
                }
            }

            ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

            // Current watcher links are compared with the user ids just resolved; users not in the
            // JSON list are unlinked.
            Cursor deleteCursor = contentResolver.query(
                    LinkedIssueWatcherTable.CONTENT_URI,
                    new String[] {"user_id"},
                    "issue_id=?",
                    SqlUtils.idArgs(dbIssueId),
                    null);

            try {
                while (deleteCursor.moveToNext()) {
                    if (!ids.contains(deleteCursor.getLong(0))) {
                        batch.add(ContentProviderOperation
                                          .newDelete(LinkedIssueWatcherTable.CONTENT_URI)
                                          .withSelection("issue_id=? AND user_id=?",
                                                                                                                                        SqlUtils.twoIdArgs(dbIssueId, deleteCursor.getLong(0)))
                                          .build());
                    }
                }
            } finally {
                deleteCursor.close();
            }

            contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
        }
    }

    /**
     * Builds an insert or update for one comment without applying it. Missing author data is
     * stored as empty strings, and a rendered body is stored as HTML. Only rows with queued=0 are
     * matched for update, so if only rows with another queued value share this server id, a new
     * row is inserted. Returns null if the lookup query throws.
     */
    public ContentProviderOperation buildCommentOperation(long dbIssueId, JsonComment jsonComment) {
        jsonComment.parseId();
        ContentValues values = new ContentValues();
        if (jsonComment.author != null) {
            values.put("author", jsonComment.author.displayName);
            values.put("author_username", jsonComment.author.name);
        } else {
            values.put("author", "");
            values.put("author_username", "");
        }

        if (jsonComment.renderedBody == null) {
            values.put("body", jsonComment.body);
            values.put("is_html", false);
        } else {
            values.put("body", jsonComment.renderedBody);
            values.put("is_html", true);
        }

        // Comments saved from the server get queued=0, the same value the comment delete and
        // lookup selections match on.
        values.put("queued", 0);
        if (jsonComment.created != null) {
            values.put("created", jsonComment.created.getTimeInMillis());
        }
        values.put("jira_id", jsonComment.id);
        values.put("issue_id", dbIssueId);
        if (jsonComment.updated != null) {
            values.put("updated", jsonComment.updated.getTimeInMillis());
        }
        if (jsonComment.updateAuthor != null) {
            values.put("update_author", jsonComment.updateAuthor.displayName);
            values.put("update_username", jsonComment.updateAuthor.name);
        } else {
            values.put("update_author", "");
            values.put("update_username", "");
        }

        Cursor c = contentResolver.query(CommentTable.CONTENT_URI,
                SqlUtils.PROJECTION_ID,
                "jira_id=? AND issue_id=? AND queued=0",
                new String[] {String.valueOf(jsonComment.id), String.valueOf(dbIssueId)},
                null
        );

        ContentProviderOperation operation = null;

        try {
            if (c.moveToFirst()) {
                operation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                        CommentTable.CONTENT_URI,
                        c.getLong(0)))                                              .withValues(values).build();
            } else {
                operation =  ContentProviderOperation.newInsert(CommentTable.CONTENT_URI)
                        .withValues(values).build();
            }
        } catch (Exception e) {
            JiraLog.logThrowable(e);
        } finally {
            c.close();
        }

        return operation;
    }

    /**
     * Deletes every stored custom value of the issue, then inserts one row for each non-null field
     * whose definition is found in CustomFieldTable. Branches are chosen by the definition's
     * custom type first and its schema type second. A field with no matching branch stores
     * nothing. Errors are caught per field, so one bad field does not stop the rest.
     */
    private void saveCustomFields(Long issueId, JsonIssue json) {
        JiraLog.debug(new Object[]{"Custom fields: ", json.customFields.size()});

        contentResolver.delete(IssueCustomFieldTable.CONTENT_URI,
                               "issue_id=?",
                               new String[] {String.valueOf(issueId)});

        for (Map.Entry<String, JsonElement> e : json.customFields.entrySet()) {
            // Skips Java nulls and explicit JSON nulls, so cleared fields simply have no row after
            // the delete above.
            if ( e.getValue() == null ) continue;
            if ( e.getValue().equals(JsonNull.INSTANCE ))  continue;
            // The definition is looked up by appending the field key to the table URI; fields
            // without a definition are skipped.
            Cursor fieldsCursor = contentResolver.query(
                    Uri.withAppendedPath(CustomFieldTable.CONTENT_URI, e.getKey()),
                    null, null, null, null);
            try {
                if (fieldsCursor.moveToFirst()) {

                    String fieldType = fieldsCursor.getString(fieldsCursor.getColumnIndex("type"));
                    String customType = fieldsCursor.getString(fieldsCursor.getColumnIndex("custom"));
                    long fieldId = fieldsCursor.getLong(fieldsCursor.getColumnIndex("_id"));

                    ContentValues values = new ContentValues();
                    values.put("field_id", fieldId);
                    values.put("issue_id", issueId);
                    // Every stored row keeps the raw JSON text next to the displayValue and value
                    // columns.
                    values.put("json", e.getValue().toString());

                    JiraLog.debug(new Object[]{e.getValue().toString()});

                    // Array value
                    if ( "com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker".equals(customType)) {
                        // Multi-user values store display names and user names as comma-separated
                        // lists, built by putJsonArrayValues.
                        putJsonArrayValues(values,
                                           e.getValue(),
                                           "displayName",
                                           "name"
                        );

                        // The insert happens even if putJsonArrayValues failed; that row then
                        // holds only field_id, issue_id and json.
                        contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:userpicker".equals(customType)) {
                        try {
                            JsonObject jsonObject = e.getValue().getAsJsonObject();
                            values.put("displayValue", jsonObject.get("displayName").getAsString());
                            values.put("value", jsonObject.get("name").getAsString());
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                        } catch (Exception ee) {
                            JiraLog.errorWithThrowable("Error getting user", ee);
                        }
                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:datetime".equals(customType)) {
                        // Datetime values are parsed with ISO_DATE_FORMAT and stored as an
                        // epoch-millisecond string in both columns. A parse failure skips the
                        // field.
                        try {
                            String date = e.getValue().getAsString();
                            GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();

                            cal.setTime(DateFormats.ISO_DATE_FORMAT.parse(date));

                            String millis = String.valueOf(cal.getTimeInMillis());

                            values.put("displayValue", millis);
                            values.put("value", millis);
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);

                        } catch (ParseException ee) {
                            JiraLog.errorWithThrowable("Error parsing date", ee);
                        } catch (Exception ee) {
                            JiraLog.errorWithThrowable("Error parsing date", ee);
                        }
                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:datepicker".equals(customType)) {
                        // Date-only values follow the same path as datetime, but parse with
                        // DATE_FORMAT.
                        try {
                            String date = e.getValue().getAsString();
                            GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
                            cal.setTime(DateFormats.DATE_FORMAT.parse(date));
                            String millis = String.valueOf(cal.getTimeInMillis());
                            values.put("displayValue", millis);
                            values.put("value", millis);
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                        } catch (ParseException ee) {
                            JiraLog.errorWithThrowable("Error parsing date", ee);
                        } catch (Exception ee) {
                            JiraLog.errorWithThrowable("Error parsing date", ee);
                        }

                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:select".equals(customType) ||
                            "com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons".equals(customType)) {
                        // Single choices show the option's text and store the option's id as
                        // value.
                        try {
                            JsonObject jsonObject = e.getValue().getAsJsonObject();
                            values.put("displayValue", jsonObject.get("value").getAsString());
                            values.put("value", jsonObject.get("id").getAsString());
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                        } catch (Exception ee) {
                            JiraLog.errorWithThrowable("Error getting custom " + e.toString(), ee);
                        }
                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:multiselect".equals(customType) ) {


                            putJsonArrayValues(values,
                                       e.getValue(),
                                       "value",
                                       "id"
                            );
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);

                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:multiversion".equals(customType) ) {
                            putJsonArrayValues(values,
                                       e.getValue(),
                                       "name",
                                       "id"
                            );
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);

                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:labels".equals(customType) ) {
                        // Plain label arrays are joined with ", " and the trailing separator is
                        // cut. Example: ["a","b"] gives "a, b" in both columns. An empty array
                        // makes substring throw, and the field is logged and skipped.
                        try {
                            String labelsDisplay = "";
                            String labelsValue = "";
                            for (JsonElement jsonLabel : e.getValue().getAsJsonArray()) {
                                labelsDisplay += jsonLabel.getAsString()+", ";
                                labelsValue += jsonLabel.getAsString()+", ";
                            }
                            labelsDisplay = labelsDisplay.substring(0, labelsDisplay.length() - 2);
                            labelsValue = labelsValue.substring(0, labelsValue.length() - 2);
                            values.put("displayValue", labelsDisplay);
                            values.put("value", labelsValue);
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                        } catch (Exception ee) {
                            JiraLog.errorWithThrowable("Error getting labels " + e.toString(), ee);
                        }
                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:userpicker".equals(customType)) {
                        try {
                            JsonObject jsonObject = e.getValue().getAsJsonObject();
                            values.put("displayValue", jsonObject.get("displayName").getAsString());
                            values.put("value", jsonObject.get("name").getAsString());
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                        } catch (Exception ee) {
                            JiraLog.errorWithThrowable("Error getting user " + e.toString(), ee);
                        }
                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:project".equals(customType)) {
                        // Project values display as name followed by the key in parentheses, and
                        // store the project id.
                        try {
                            JsonObject jsonObject = e.getValue().getAsJsonObject();
                            values.put("displayValue", jsonObject.get("name").getAsString() + " (" + jsonObject.get("key").getAsString() + ")");
                            values.put("value", jsonObject.get("id").getAsString());
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                        } catch (Exception ee) {
                            JiraLog.errorWithThrowable("Error getting project " + e.toString(), ee);
                        }
                    }  else if ("com.atlassian.jira.plugin.system.customfieldtypes:version".equals(customType)) {
                        try {
                            JsonObject jsonObject = e.getValue().getAsJsonObject();
                            values.put("displayValue", jsonObject.get("name").getAsString());
                            values.put("value", jsonObject.get("id").getAsString());
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                        } catch (Exception ee) {
                            JiraLog.errorWithThrowable("Error getting version " + e.toString(), ee);
                        }
                    } else if ("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes".equals(customType)) {

                        putJsonArrayValues(values,
                                   e.getValue(),
                                   "value",
                                   "id"
                        );
                        contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);

                    } else if ("number".equals(fieldType) ||
                            "com.atlassian.jira.plugin.system.customfieldtypes:float".equals(customType)) {
                        // Number result
                        try {
                            String valueString =  e.getValue().getAsString();
                            values.put("displayValue", valueString);
                            values.put("value", valueString);
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                        } catch (Exception ee) {
                            JiraLog.errorWithThrowable("Error getting number " + e.toString(), ee);
                        }
                    } else if ("string".equals(fieldType)) {
                        // Just store a string representation
                        try {
                            String valueString =  e.getValue().getAsString();
                            values.put("displayValue", valueString);
                            values.put("value", valueString);
                            contentResolver.insert(IssueCustomFieldTable.CONTENT_URI, values);
                            JiraLog.debug(new Object[]{"Stored STRING custom value"});
                        } catch (Exception ee) {
                            JiraLog.error(new Object[]{"Failed to store STRING custom field: ", e.getValue()});
                        }
                    }
                }
            } catch (Exception exception) {
                JiraLog.logThrowable(exception);
            } finally {
                fieldsCursor.close();
            }
        }
    }

    /**
     * Joins one property of each object in a JSON array with ", " for display and another for
     * value. Example: [{"value":"x","id":"1"},{"value":"y","id":"2"}] with keys value and id gives
     * display "x, y" and value "1, 2". A non-array, a missing property or an empty array throws
     * inside the try; this is logged and neither column is put.
     */
    private void putJsonArrayValues(ContentValues values, JsonElement json, String displayKey, String valueKey) {
        try {
            String display = "";
            String value = "";
            for (JsonElement item : json.getAsJsonArray()) {
                JsonObject o = item.getAsJsonObject();
                display += o.get(displayKey).getAsString()+", ";
                value += o.get(valueKey).getAsString()+", ";
            }

            display = display.substring(0, display.length() - 2);
            value = value.substring(0, value.length() - 2);

            values.put("displayValue", display);
            values.put("value", value);
        } catch (Exception ee) {
            JiraLog.errorWithThrowable("Error getting JSON Array " + json.toString(), ee);
        }
    }


    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getProcessedKeys() {
        return processedKeys;
    }

    /**
     * Returns the live set, not a copy.
     */
    public Set<String> getPendingKeys() {
        return pendingKeys;
    }

    /**
     * Builds a new set of pending keys that have not been fully saved yet.
     */
    public Set<String> getUnprocessedPendingKeys() {
        Set<String> unprocessed = new HashSet<String>();
        for (String pending : pendingKeys) {
            if (!processedKeys.contains(pending)) {
                unprocessed.add(pending);
            }
        }

        return unprocessed;
    }

    /**
     * Fetches pending related issues in rounds, using a JQL "key in (...)" query, until none are
     * left. Each round may queue new keys through parents, subtasks and links. The process ends
     * because keys already searched for are not requested again; a key the search never returns
     * stays pending but is skipped.
     */
    public void syncRelatedIssues(Context context, JiraRestClient jiraRestClient) throws OperationApplicationException, RemoteException,
            IOException, UntrustedCertificateException {

        // Preferences choose which extra data the search requests and whether watchers are fetched
        // separately.
        SharedPreferences sharedPref = AppUtils.getDefaultPreferences(context);
        boolean events = sharedPref.getBoolean(context.getString(R.string.pk_sync_issue_details), false);
        boolean watchers = sharedPref.getBoolean(context.getString(R.string.pk_sync_issue_watchers), false);
        boolean changelog = sharedPref.getBoolean(context.getString(R.string.pk_sync_issue_changelog), false);
        // If we want to download related issues
        boolean downloadRelated = sharedPref.getBoolean(context.getString(R.string.pk_jira_download_related_issues), false);

        // Nothing is fetched when downloading related issues is turned off.
        if (!downloadRelated) {
            return;
        }

        // Get unprocessed keys
        Set<String> linkedKeys = new HashSet<String>(getUnprocessedPendingKeys());
        Set<String> requestedKeys = new HashSet<String>();

        while(!linkedKeys.isEmpty()) {
            JiraLog.verboseTagged("Helper", new Object[]{"Linked: ", linkedKeys});
            // Keys are marked requested before the search, so a key the server never returns is
            // not asked for again.
            requestedKeys.addAll(linkedKeys);

            // Set.toString gives "[A-1, B-2]", and the bracket replacement turns it into "key in
            // (A-1, B-2)".
            String jql = "key in "+linkedKeys.toString().replace("[","(").replace("]",")");
            JiraLog.verboseTagged("Helper", new Object[]{"Q: ", jql});
            boolean finishedSearch = false;
            int startAt = 0;

            // Pages through the search results. startAt grows by each page size, and the loop ends
            // once the server's startAt plus the page size reaches total. Example: total 120 with
            // pages of 50 needs requests at 0, 50 and 100.
            while(!finishedSearch) {
                JsonSearchResult result = jiraRestClient.searchIssues(jql, startAt, events, changelog);
                startAt += result.issues.size();
                finishedSearch = ((result.startAt + result.issues.size()) >= result.total);
                for (JsonIssue issue : result.issues) {
                    // Save related issues
                    saveIssue(issue);
                    if (watchers) {
                        // Watchers are fetched in a separate call only when the count is positive
                        // but the list was left out of the search result.
                        if (issue.fields.watches.watchCount > 0 && issue.fields.watches.watchers == null) {
                            // Download watchers
                            saveWatchers(jiraRestClient.getWatchers(issue.key) );
                        }
                    }
                    saveWorklogs(jiraRestClient, issue);
                }
            }

            // get most recent unprocessed keys
            linkedKeys = new HashSet<String>(getUnprocessedPendingKeys());
            linkedKeys.removeAll(requestedKeys);
        }
    }

    /**
     * Saves the worklog of an already stored issue. The embedded list is used when it holds every
     * entry, that is when total equals its size; otherwise the worklog is fetched from the server
     * starting at 0. Example: total 25 with 20 embedded triggers a fetch. A null worklog or an
     * issue not found locally saves nothing.
     */
    public void saveWorklogs(JiraRestClient jiraRestClient, JsonIssue issue)
            throws OperationApplicationException, RemoteException {
        if (issue.fields.worklog != null) {
            JsonIssueWorklog worklog = issue.fields.worklog;

            Long issueId = findIssueId("key", issue.key);

            if (issueId == null) {
                JiraLog.error(new Object[]{"Issue ", issue.key, " not found, not saving work log"});
                return;
            }

            boolean allWorkLogsMatched = worklog.total == worklog.worklogs.size();

            if (allWorkLogsMatched) {
                saveWorklogEntries(issueId, issue.fields.worklog.worklogs);
            } else {
                List<JsonWorklog> entries = new LinkedList<JsonWorklog>();
                entries.addAll(jiraRestClient.getWorklogs(issue.key, 0).worklogs);
                saveWorklogEntries(issueId, entries);
            }
        }
    }

    /**
     * Brings synced worklog rows in line with the given entries. Each entry is matched by issue
     * and server id and updated or inserted, and stored synced rows not matched are deleted. Rows
     * whose jira_id is not positive are never collected here, so they are never deleted.
     */
    private void saveWorklogEntries(long issueId, Collection<JsonWorklog> worklogs)
            throws OperationApplicationException, RemoteException {
        ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

        Set<Long> existingIds = new HashSet<Long>();

        // Synced worklogs attached to this issue
        Cursor c = contentResolver.query(
                WorklogTable.CONTENT_URI,
                SqlUtils.PROJECTION_ID,
                "issue_id=? AND jira_id>0",
                SqlUtils.idArgs(issueId),
                null);

        try {
                while (c.moveToNext()) {
                    existingIds.add(c.getLong(0));
            }
        } catch (Exception e) {
            JiraLog.logThrowable(e);
        } finally {
            c.close();
        }

        for (JsonWorklog w : worklogs) {
            Cursor c2 = contentResolver.query(
                    WorklogTable.CONTENT_URI,
                    SqlUtils.PROJECTION_ID,
                    "issue_id=? AND jira_id=?",
                    SqlUtils.twoIdArgs(issueId, w.id),
                    null
            );

            ContentProviderOperation entry_op=null;
            try {
                // Timestamps go through toMillis, so a missing time is stored as null.
                ContentValues wValues = new ContentValues();
                wValues.put("comment", w.comment);
                wValues.put("created", toMillis(w.created));
                wValues.put("jira_id", w.id);
                wValues.put("issue_id", issueId);
                wValues.put("started", toMillis(w.started));
                wValues.put("time_spent", w.timeSpent);
                wValues.put("time_spent_secs", w.timeSpentSeconds);
                wValues.put("updated", toMillis(w.updated));
                wValues.put("user_id", resolveUserId(w.author));

                if (c2.moveToFirst()) {
                    entry_op = ContentProviderOperation.newUpdate(WorklogTable.CONTENT_URI)
                            .withSelection("_id=?",
                                    new String[]{String.valueOf(c2.getLong(0))})
                            .withValues(wValues).build();

                    existingIds.remove(c2.getLong(0));
                } else {
                    entry_op =  ContentProviderOperation.newInsert(WorklogTable.CONTENT_URI)
                            .withValues(wValues).build();
                }
            } catch (Exception e) {
                JiraLog.logThrowable(e);
            } finally {
                c2.close();
            }
            if (entry_op != null) {
                batch.add(entry_op);
            }
        }

        // Delete any missing
        for (Long id : existingIds) {
            batch.add(ContentProviderOperation.newDelete(WorklogTable.CONTENT_URI)
                    .withSelection("_id=?",
                            SqlUtils.idArgs(id))
                    .build());
        }

        // Updates, inserts and deletes for the issue's worklog are applied in one batch.
        contentResolver.applyBatch("eu.torveren.client4jira.provider.JiraClientProvider", batch);
    }
}
