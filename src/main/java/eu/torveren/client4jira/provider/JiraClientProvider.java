/*
 * Exposes a local SQLite store of Jira data through Android's ContentProvider interface, turning
 * content URIs into table or view names, WHERE clauses and sort orders. Each call resolves its URI
 * with the shared static UriMatcher, which the static block fills once. getTableName picks the
 * table or view, isSingleItemUri decides whether the last path segment is a row _id, and query
 * adds per-code filters and default ordering on top. Writes go through getDbHelper() and then
 * notify the written URI plus the view URIs that getRelatedUris lists, so cursors that query
 * registered on those URIs are told to reload. onCreate must run before any other call, because it
 * creates the database helper.
 */
package eu.torveren.client4jira.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.preference.PreferenceManager;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.JiraLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JiraClientProvider extends ContentProvider implements SQLiteTransactionListener {

    /**
     * Every pattern in the static block is registered under this URI's authority, so a URI with
     * this authority and the path issue/42 matches the pattern issue/#.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.torveren.client4jira.provider.JiraClientProvider");
    /**
     * Static and shared by all instances. A URI that matches no pattern yields NO_MATCH (-1),
     * which no switch in this class handles, so getTableName returns null and isSingleItemUri
     * returns false for it.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Set in onCreate and read only through getDbHelper().
     */
    private SQLiteOpenHelper dbHelper;

    /**
     * Every query, insert, update and delete gets its database here rather than from the field, so
     * a subclass can override this method to supply another helper.
     */
    protected SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }

    @Override
    public boolean onCreate() {
        // Only the helper object is built here. SQLiteOpenHelper opens or creates the database
        // lazily, on the first getReadableDatabase or getWritableDatabase call, so no disk work
        // happens before the first request. Returning true tells the platform the provider loaded.
        Context context = getContext();
        dbHelper = new JiraDbHelper(context);

        JiraLog.info("Data provider created");

        return true;
    }

    /**
     * Builds the query in three stages. First, the switch on the match code sets a default sort
     * order and, for filtered view URIs, a WHERE clause bound to the id in the URI. Next, a
     * single-item URI replaces any WHERE clause with _id=?. Last, a non-null caller sortOrder
     * replaces the default. Returns null instead of throwing when the query fails.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // These are local copies because several cases replace or extend the caller's selection
        // and arguments.
        String selector = selection;
        String[] args = selectionArgs;

        // Resolved before the switch, but the single-item flag is applied only after it, so it
        // overrides whatever a case sets.
        String table = getTableName(uri);
        boolean singleItem = isSingleItemUri(uri);

        // Stays null for codes not listed below. In that case SQLite applies no ORDER BY unless
        // the caller passes one.
        String sortOrderDefault = null;
        switch (uriMatcher.match(uri)) {
            case 100:
            case 101:
                sortOrderDefault = "name";
                break;
            case 200:
            case 201:
                sortOrderDefault = "name";
                break;
            case 250:
            case 251:
                sortOrderDefault = "name";
                break;
            case 300:
            case 301:
                // A multi-key order. Rows with the larger archived value come first, and ties are
                // ordered by released, then release_date, then name.
                sortOrderDefault = "archived DESC, released, release_date, name";
                break;
            case 400:
            case 401:
                sortOrderDefault = "name";
                break;
            case 910:
            case 911:
                sortOrderDefault = "jira_id, created";
                break;
            case 912:
            case 913:
                sortOrderDefault = "comment";
                break;
            case 920:
            case 921:
                sortOrderDefault = "name";
                break;
            case 950:
                sortOrderDefault = "created";
                break;
            case 1020:
                sortOrderDefault = "issue_type_id";
                break;
            case 1050:
                sortOrderDefault = "inward_key, outward_key";
                break;
            case 3001:
                sortOrderDefault = "jira_id";
                break;
            case 3002:
                // Reached only for custom_field/ followed by a non-numeric segment, because
                // numeric segments resolve to 3001. The segment is bound as jira_id and the
                // caller's selection is discarded.
                args = new String[]{uri.getLastPathSegment()};
                selector = "jira_id=?";
                break;

            case 10001:
                // Adds the filter id to any caller selection with AND. appendSelectionArgs puts
                // the URI's id arguments last, so they line up with the trailing placeholder.
                // Example: selection status=? with args [Open] becomes status=? AND filter_id=?,
                // with the arguments from SqlUtils.idArgsFromUri placed after Open.
                selector = selector == null ? "filter_id=?" : selector + " AND filter_id=?";
                args = appendSelectionArgs(args, SqlUtils.idArgsFromUri(uri));
                sortOrderDefault = ProviderView.FILTERED_ISSUES.orderBy;
                break;

            case 10002:
                // Same combining rule as the filter case, keyed on component_id. Case 10003 below
                // does the same with version_id.
                selector = selector == null ? "component_id=?" : selector + " AND component_id=?";
                args = appendSelectionArgs(args, SqlUtils.idArgsFromUri(uri));
                sortOrderDefault = ProviderView.COMPONENT_ISSUES.orderBy;
                break;

            case 10003:
                selector = selector == null ? "version_id=?" : selector + " AND version_id=?";
                args = appendSelectionArgs(args, SqlUtils.idArgsFromUri(uri));
                sortOrderDefault = ProviderView.FIX_VERSION_ISSUES.orderBy;
                break;

            case 10004:
                // Unlike the three cases above, this case and those following it that set issue_id
                // or project_id drop the caller's selection and arguments. They filter only on the
                // id taken from the URI.
                args = SqlUtils.idArgsFromUri(uri);
                selector = "version_id=?";
                sortOrderDefault = ProviderView.AFFECTS_VERSION_ISSUES.orderBy;
                break;

            case 10005:
                args = SqlUtils.idArgsFromUri(uri);
                selector = "issue_id=?";
                sortOrderDefault = ProviderView.ISSUE_COMPONENTS.orderBy;
                break;

            case 10006:
                args = SqlUtils.idArgsFromUri(uri);
                selector = "issue_id=?";
                sortOrderDefault = ProviderView.ISSUE_FIX_VERSIONS.orderBy;
                break;

            case 10007:
                args = SqlUtils.idArgsFromUri(uri);
                selector = "issue_id=?";
                sortOrderDefault = ProviderView.ISSUE_AFFECTS_VERSIONS.orderBy;
                break;

            case 10008:
                args = SqlUtils.idArgsFromUri(uri);
                selector = "issue_id=?";
                sortOrderDefault = ProviderView.ISSUE_LABELS.orderBy;
                break;

            case 10009:
                args = SqlUtils.idArgsFromUri(uri);
                selector = "issue_id=?";
                sortOrderDefault = ProviderView.ISSUE_ATTACHMENTS.orderBy;
                break;

            case 10010:
                args = SqlUtils.idArgsFromUri(uri);
                selector = "issue_id=?";
                sortOrderDefault = ProviderView.ISSUE_WATCHERS.orderBy;
                break;

            case 10011:
                // Only a default order is set, so the caller's selection and arguments pass
                // through unchanged.
                sortOrderDefault = ProviderView.ISSUE_WORKLOG.orderBy;
                break;

            case 10012:
                // Rows with the larger assigned value sort first, then rows are ordered by display
                // name.
                sortOrderDefault = "assigned DESC, display_name";
                break;

            case 10013:
                args = SqlUtils.idArgsFromUri(uri);
                selector = "issue_id=?";
                sortOrderDefault = ProviderView.ISSUE_CUSTOM_FIELDS.orderBy;
                break;

            case 10015:
                sortOrderDefault = ProviderView.ISSUE_COMMENTS_QUEUE.orderBy;
                break;

            case 10200:
                args = SqlUtils.idArgsFromUri(uri);
                selector = "project_id=?";
                sortOrderDefault = ProviderView.PROJECT_ISSUE_TYPE.orderBy;
                break;

            case 10202:
                // The default order depends on a user preference read at query time. An unset key
                // counts as true, giving name, key, then project name. A false value moves project
                // name ahead of key.
                SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getContext());
                if(prefs.getBoolean(getContext().getString(R.string.pk_ui_drawer_navigation_order_by_key),true)){
                    sortOrderDefault = "name, key, " + IssueField.PROJECT_NAME.toLowerName();
                }else {
                    sortOrderDefault = "name, " + IssueField.PROJECT_NAME.toLowerName() + ", key";
                }
                break;

            case 15000:
                // Same AND-combining as the view cases above, keyed on account_id. Case 15001 does
                // the same with the column name from IssueField.PROJECT_ID.
                selector = selector == null ? "account_id=?" : selector + " AND account_id=?";
                args = appendSelectionArgs(args, SqlUtils.idArgsFromUri(uri));
                sortOrderDefault = "name";
                break;

            case 15001:
                selector = selector == null ? IssueField.PROJECT_ID.toLowerName() + "=?" : selector + " AND " + IssueField.PROJECT_ID.toLowerName() + "=?";
                args = appendSelectionArgs(args, SqlUtils.idArgsFromUri(uri));
                sortOrderDefault = "name";
                break;

            case 20000:
            case 20001:
                // Newest updated entries come first, for both the collection and single-item
                // activity URIs.
                sortOrderDefault = "updated DESC";
                break;
        }

        if (singleItem) {
            // For single-item codes the id from the URI overrides both the caller's selection and
            // anything a case set above. View URIs ending in a number are not single-item codes,
            // so they keep their own filter.
            selector = "_id=?";
            args = SqlUtils.idArgsFromUri(uri);
        }

        if (sortOrder != null) {
            // A caller-supplied order wins over every default chosen above.
            sortOrderDefault = sortOrder;
        }

        SQLiteDatabase db = getDbHelper().getReadableDatabase();
        JiraLog.debugTagged("SQL", "Query URI: ", uri);
        JiraLog.debugTagged("SQL", "Table: ", table, "; Selection: ", selector, "; Selection Args: ", Arrays.toString(args));
        Cursor cursor;
        try {
            // No GROUP BY or HAVING is used. If the table is null or the SQL fails, the exception
            // is logged and null is returned instead of being propagated, so callers must check
            // for a null cursor.
            cursor = db.query(table, projection, selector, args, null, null, sortOrderDefault);
            // Registers the cursor for change notifications on the request URI. The notify calls
            // made by insert, update and delete on the same or a related URI are what make it
            // reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception ex) {
            JiraLog.error("Table: ", table, " ", ex);
            ex.printStackTrace();
            cursor = null;
        }

        return cursor;
    }

    /**
     * Returns a new array holding selectionArgs followed by args, or args itself when
     * selectionArgs is null. args must be non-null whenever selectionArgs is not. Example: [a, b]
     * plus [5] gives newSize 3, copyOf pads the array to [a, b, null], and insertPos starts at 2,
     * producing [a, b, 5].
     */
    private String[] appendSelectionArgs(String[] selectionArgs, String[] args) {
        if (selectionArgs != null) {
            int newSize = selectionArgs.length + args.length;
            selectionArgs = Arrays.copyOf(selectionArgs, newSize);

            // This equals the original length, which is the index of the first padded slot.
            int insertPos = newSize - args.length;
            for (String arg : args) {
                selectionArgs[insertPos++] = arg;
            }
        } else {
            selectionArgs = args;
        }
        return selectionArgs;
    }

    @Override
    public String getType(Uri uri) {
        return new String();
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues contentValues) {

        // An unmatched URI is only logged, and null is returned with nothing written.
        String table = getTableName(uri);
        Uri newEntityUri = null;

        if (table != null) {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            // The returned row id comes straight from SQLiteDatabase.insert, with no conflict
            // algorithm given.
            long id = db.insert(table, null, contentValues);

            // The id is appended to the request URI. For a collection URI such as account, this
            // gives the form account/<id>, which matches the single-item pattern.
            newEntityUri = ContentUris.withAppendedId(uri, id);
            // Observers of the request URI and its related views are notified first, then
            // observers of the new row's own URI.
            this.notifyUriAndRelated(uri);
            this.notifyUri(newEntityUri);


        } else {
            JiraLog.error("Request to INSERT to unknown URI: " + uri);
        }

        return newEntityUri;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {

        int result = 0;
        // The URI decides only the table and which observers are notified. The rows removed are
        // chosen by the caller's selection and arguments as passed.
        String table = getTableName(uri);

        if (table != null) {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            // The result is the number of deleted rows. It stays 0 when the URI is unmatched.
            result = db.delete(table, selection, selectionArgs);

            this.notifyUriAndRelated(uri);

            JiraLog.debug("Deleted from DB: " + uri + ", " + result, ", WHERE ", selection, " ARGS: ", selectionArgs);
        } else {
            JiraLog.error("Request to DELETE from unknown URI: " + uri);
        }

        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs) {

        int result = 0;
        String table = getTableName(uri);
        String whereClause = selection;
        String[] args = selectionArgs;

        // As in query, a single-item URI replaces the caller's selection with the row id from the
        // URI. Other URIs use the caller's selection as given.
        if (isSingleItemUri(uri)) {
            whereClause = "_id=?";
            args = SqlUtils.idArgsFromUri(uri);
        }

        JiraLog.debug("Update table: ", table);
        if (table != null) {
            SQLiteDatabase db = getDbHelper().getWritableDatabase();
            // Returns the affected row count. Notification below happens after any matched update,
            // even one that changed no rows.
            result = db.update(table, contentValues, whereClause, args);

            JiraLog.verbose("Updated DB: ", contentValues, "; Table: ", table, "; URI: ", uri);
            this.notifyUriAndRelated(uri);

        } else {
            JiraLog.error("Request to UPDATE unknown URI: ", uri);
        }


        return result;
    }


    @Override
    public void onBegin() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onCommit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void onRollback() {
    }




    static {

        // Patterns are matched under the provider's authority. # matches one numeric segment and *
        // matches any single segment. Most tables register a collection code and the next code up
        // for a row by numeric id, and isSingleItemUri decides which codes treat that number as
        // _id.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "account", 100);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "account/#", 101);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "project", 200);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "project/#", 201);


        uriMatcher.addURI(CONTENT_URI.getAuthority(), "user", 250);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "user/#", 251);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "version", 300);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "version/#", 301);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "component", 400);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "component/#", 401);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "resolution", 700);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "resolution/#", 701);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "priority", 500);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "priority/#", 501);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "issue_type", 550);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "issue_type/#", 551);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "status", 600);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "status/#", 601);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), "activity_stream_entry", 20000);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "activity_stream_entry/#", 20001);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), "filter", 800);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "filter/#", 801);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "issue", 900);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "issue/#", 901);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), "comment", 910);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "comment/#", 911);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "comment_template", 912);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "comment_template/#", 913);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "label", 920);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "label/#", 921);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "attachment", 930);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "attachment/#", 931);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "worklog", 940);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "worklog/#", 941);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "history", 950);

        // JoinColumns table
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "link_filter_issue", 1000);
        // These join-table patterns, like link_filter_issue above, have no id form, so writes to
        // them choose rows only by selection. getRelatedUris lists the views to notify for them.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "link_issue_component", 1001);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "link_issue_fix_version", 1002);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "link_issue_affects_version", 1003);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "link_issue_label", 1004);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "link_issue_watcher", 1005);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "project_issue_type", 1020);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "project_status", 1021);


        // Here the collection code (1053) is higher than the item code (1052). Pairing is by the
        // codes handled in each switch, not by numeric order.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "link_issue_type", 1053);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "link_issue_type/#", 1052);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), "assignable_user", 2000);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "linked_issues", 1050);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "linked_issues/#", 1051);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), "custom_field", 3000);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "custom_field/#", 3001);
        // Registered after custom_field/#. UriMatcher takes the first child that matches, so
        // numeric segments go to 3001 and any other segment comes here.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "custom_field/*", 3002);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "issue_custom_field", 4000);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), "issue_custom_field/*", 4001);



        // View URIs
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.FILTERED_ISSUES.getViewName() + "/#", 10001);
        // For view patterns ending in #, the number is not a row _id, and none of these codes is
        // listed in isSingleItemUri. For most of them, query binds the number to a column such as
        // filter_id, component_id, version_id, issue_id or project_id.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.COMPONENT_ISSUES.getViewName() + "/#", 10002);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_COMPONENTS.getViewName() + "/#", 10005);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_LABELS.getViewName() + "/#", 10008);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.AFFECTS_VERSION_ISSUES.getViewName() + "/#", 10004);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_AFFECTS_VERSIONS.getViewName() + "/#", 10007);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_COMMENTS_QUEUE.getViewName(), 10015);
        // The id-less form reads the whole FIX_VERSION_ISSUES view. query sets no case for it, so
        // only the caller's selection and order apply.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.FIX_VERSION_ISSUES.getViewName(), 10019);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.FIX_VERSION_ISSUES.getViewName() + "/#", 10003);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_FIX_VERSIONS.getViewName() + "/#", 10006);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_ATTACHMENTS.getViewName() + "/#", 10009);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_WATCHERS.getViewName() + "/#", 10010);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_WORKLOG.getViewName(), 10011);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_LINKED_ISSUES.getViewName(), 10016);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE_CUSTOM_FIELDS.getViewName() + "/#", 10013);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.PROJECT_ISSUE_TYPE.getViewName() + "/#", 10200);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.PROJECT_STATUS.getViewName() + "/#", 10201);

        // The id-less account-project view. query takes its default order from a user preference.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ACCOUNT_PROJECT.getViewName(), 10202);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE.getViewName() + "/#",10101);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ISSUE.getViewName(),10100);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.TIME_SHEET.getViewName(),10040);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ACCOUNT_PROJECT_ISSUE.getViewName(),10020);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.HOT_COMMENTS_ISSUES.getViewName(),10030);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.ASSIGNABLE_USERS_BY_PROJECT.getViewName(),10012);


        // Filters View
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.SERVER_FILTERS.getViewName() +"/#", 15000);
        // The /# forms restrict by account_id and by the project id column. The bare
        // PROJECT_FILTERS and FILTERS forms apply only the caller's selection.
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.PROJECT_FILTERS.getViewName() +"/#", 15001);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.PROJECT_FILTERS.getViewName(), 15002);
        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.FILTERS.getViewName(),15003);

        uriMatcher.addURI(CONTENT_URI.getAuthority(), ProviderView.HOUSEKEEPING_ISSUES.getViewName(),16000);
    }

    private void notifyUri(Uri notifyUri) {
        JiraLog.verbose("Notify: ", notifyUri);
        // With syncToNetwork false, the change only reaches registered content observers, such as
        // cursors returned by query, and no sync upload is requested. The null observer means no
        // observer is marked as the source of the change.
        getContext().getContentResolver().notifyChange(notifyUri, null, false);
    }

    /**
     * Every code registered in the static block has a case here. So null comes back only for URIs
     * that match no pattern, and for those insert, update and delete write nothing.
     */
    private String getTableName(Uri uri) {
        String table = null;

        switch (uriMatcher.match(uri)) {
            case 100:
            case 101:
                table = "account";
                break;

            case 800:
            case 801:
                table = "filter";
                break;

            case 900:
            case 901:
                table = "issue";
                break;

            case 910:
            case 911:
                table = "comment";

                break;
            case 950:
                table = "history";

                break;
            case 1053:
            case 1052:
                table = "link_issue_type";
                break;

            case 912:
            case 913:
                table = "comment_template";
                break;

            case 200:
            case 201:
                table = "project";
                break;

            case 250:
            case 251:
                table = "user";
                break;

            case 300:
            case 301:
                table = "version";
                break;

            case 400:
            case 401:
                table = "component";
                break;

            case 700:
            case 701:
                table = "resolution";
                break;

            case 500:
            case 501:
                table = "priority";
                break;

            case 550:
            case 551:
                table = "issue_type";
                break;

            case 600:
            case 601:
                table = "status";
                break;

            case 20001:
            case 20000:
                table = "activity_stream_entry";
                break;

            case 930:
            case 931:
                table = "attachment";
                break;

            case 920:
            case 921:
                table = "label";
                break;

            case 940:
            case 941:

                table = "worklog";

                break;

            case 1000:
                table = "link_filter_issue";
                break;

            case 1003:
                table = "link_issue_affects_version";
                break;
            case 1001:
                table = "link_issue_component";
                break;
            case 1002:
                table = "link_issue_fix_version";
                break;
            case 1004:
                table = "link_issue_label";
                break;
            case 1005:
                table = "link_issue_watcher";
                break;
            case 1020:
                table = "project_issue_type";
                break;
            case 1021:
                table = "project_status";
                break;

            case 2000:
                table = "assignable_user";
                break;

            case 1050:
            case 1051:
                table = "linked_issues";
                break;

            //View
            case 10001:
                // View names come from ProviderView in both the static block and this switch, so a
                // view's pattern and the name queried for it stay in step.
                table = ProviderView.FILTERED_ISSUES.getViewName();
                break;

            case 10002:
                table = ProviderView.COMPONENT_ISSUES.getViewName();
                break;

            case 10004:
                table = ProviderView.AFFECTS_VERSION_ISSUES.getViewName();
                break;

            case 10006:
                table = ProviderView.ISSUE_FIX_VERSIONS.getViewName();
                break;

            case 10003:
                table = ProviderView.FIX_VERSION_ISSUES.getViewName();
                break;

            case 10005:
                table = ProviderView.ISSUE_COMPONENTS.getViewName();
                break;

            case 10007:
                table = ProviderView.ISSUE_AFFECTS_VERSIONS.getViewName();
                break;

            case 10008:
                table = ProviderView.ISSUE_LABELS.getViewName();
                break;

            case 10009:
                table = ProviderView.ISSUE_ATTACHMENTS.getViewName();
                break;

            case 10010:
                table = ProviderView.ISSUE_WATCHERS.getViewName();
                break;

            case 10011:
                table = ProviderView.ISSUE_WORKLOG.getViewName();
                break;

            case 10016:
                table = ProviderView.ISSUE_LINKED_ISSUES.getViewName();
                break;

            case 10012:
                table = ProviderView.ASSIGNABLE_USERS_BY_PROJECT.getViewName();
                break;

            case 10013:
                table = ProviderView.ISSUE_CUSTOM_FIELDS.getViewName();
                break;

            case 10015:
                table = ProviderView.ISSUE_COMMENTS_QUEUE.getViewName();
                break;

            case 10019:
                // The id-less FIX_VERSION_ISSUES pattern reads the same view as 10003, without the
                // version filter.
                table = ProviderView.FIX_VERSION_ISSUES.getViewName();
                break;

            case 10202:
                table = ProviderView.ACCOUNT_PROJECT.getViewName();
                break;

            case 10100:
            case 10101:
                table= ProviderView.ISSUE.getViewName();
                break;

            case 10040:
                table = ProviderView.TIME_SHEET.getViewName();
                break;

            case 10200:
                table = ProviderView.PROJECT_ISSUE_TYPE.getViewName();
                break;

            case 10020:
                table = ProviderView.ACCOUNT_PROJECT_ISSUE.getViewName();
                break;

            case 10030:
                table = ProviderView.HOT_COMMENTS_ISSUES.getViewName();
                break;

            case 3000:
            case 3001:
            case 3002:
                // All three custom field codes read the same table. query narrows 3001 by _id and
                // 3002 by jira_id.
                table = "custom_field";
                break;

            case 4000:
            case 4001:
                table = "issue_custom_field";
                break;

            case 10201:
                table = ProviderView.PROJECT_STATUS.getViewName();
                break;

            case 15000:
                table = ProviderView.SERVER_FILTERS.getViewName();
                break;

            case 15001:
            case 15002:
                // Both project filter patterns read the same view. Only 15001 gets the project
                // restriction in query.
                table = ProviderView.PROJECT_FILTERS.getViewName();
                break;

            case 15003:
                table = ProviderView.FILTERS.getViewName();
                break;

            case 16000:
                table = ProviderView.HOUSEKEEPING_ISSUES.getViewName();
                break;

        }

        return table;
    }

    /**
     * Returns true only for the listed codes. Each one is a pattern ending in # whose number is a
     * row _id, so query and update filter on _id=? with that id. A new table/# pattern needs its
     * code added here, or the id is ignored and the caller's selection applies.
     */
    private boolean isSingleItemUri(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case 801:
            case 901:
            case 251:
            case 301:
            case 401:
            case 701:
            case 501:
            case 1052:
            case 551:
            case 601:
            case 101:
            case 201:
            case 921:
            case 941:
            case 913:
            case 911:
            case 20001:
            case 3001:
            case 10101:
            case 1051:
            case 931:

                return true;
        }
        return false;
    }

    /**
     * Lists the extra URIs to notify after a write on the given URI. Issue writes reach several
     * issue views, and project or filter writes reach the filters view. Join-table writes reach
     * the views named for that link, for example link_issue_component notifies COMPONENT_ISSUES
     * and ISSUE_COMPONENTS. Codes not listed get an empty list, so only the request URI is
     * notified.
     */
    private List<Uri> getRelatedUris(Uri uri) {

        List<Uri> relatedUris = new ArrayList<>();

        switch (uriMatcher.match(uri)) {
            case 900:
            case 901:
                relatedUris.add(ProviderView.ISSUE.uri);
                relatedUris.add(ProviderView.FILTERED_ISSUES.uri);
                relatedUris.add(ProviderView.FIX_VERSION_ISSUES.uri);
                relatedUris.add(ProviderView.COMPONENT_ISSUES.uri);
                relatedUris.add(ProviderView.HOT_COMMENTS_ISSUES.uri);
                break;
            case 200:
            case 201:
            case 800:
            case 801:
                relatedUris.add(ProviderView.FILTERS.uri);
                break;
            case 910:
            case 911:
                relatedUris.add(ProviderView.ISSUE_COMMENTS_QUEUE.uri);
                break;
            case 930:
            case 931:
                relatedUris.add(ProviderView.ISSUE_ATTACHMENTS.uri);
                break;
            case 940:
            case 941:
                relatedUris.add(ProviderView.ISSUE_WORKLOG.uri);
                break;
            case 1000:
                relatedUris.add(ProviderView.FILTERED_ISSUES.uri);
                break;
            case 1001:
                relatedUris.add(ProviderView.COMPONENT_ISSUES.uri);
                relatedUris.add(ProviderView.ISSUE_COMPONENTS.uri);
                break;
            case 1002:
                relatedUris.add(ProviderView.FIX_VERSION_ISSUES.uri);
                relatedUris.add(ProviderView.ISSUE_FIX_VERSIONS.uri);

                break;
            case 1003:
                relatedUris.add(ProviderView.AFFECTS_VERSION_ISSUES.uri);
                relatedUris.add(ProviderView.ISSUE_AFFECTS_VERSIONS.uri);
                break;
            case 1004:
                relatedUris.add(ProviderView.ISSUE_LABELS.uri);
                break;

            case 1005:
                relatedUris.add(ProviderView.ISSUE_WATCHERS.uri);
                break;

            case 1050:
            case 1051:
                relatedUris.add(ProviderView.ISSUE_LINKED_ISSUES.uri);
                break;

            case 4000:
                relatedUris.add(ProviderView.ISSUE_CUSTOM_FIELDS.uri);
                break;
        }

        return relatedUris;
    }

    /**
     * Notifies the request URI first, then each related URI in list order. insert, update and
     * delete call this after every write on a matched table.
     */
    private void notifyUriAndRelated(Uri uri) {
        notifyUri(uri);
        for (Uri relatedUri : getRelatedUris(uri)) {
            notifyUri(relatedUri);
        }
    }
}
