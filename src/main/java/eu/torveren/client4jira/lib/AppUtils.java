/*
 * Holds the app's shared static helpers and three instance methods that sync filters. The helpers
 * cover preference accessors and counters, and the network and quiet-window policy that decides
 * when a sync may run. They also query and update account, issue, filter, comment, worklog and
 * attachment rows through the content resolver, launch screens by intent, show dialogs, and parse
 * stored periods and work durations. Most helpers stand alone and share only the default
 * SharedPreferences and the provider's rows. A filter sync runs syncFilter, then loadAccount, then
 * queryIssues, which pages search results into an IssueSyncer; syncFilter then drops stale filter
 * links in one batch and stamps the filter. Period strings go through parsePeriod, which feeds
 * parsePeriodMillis for time windows and toJqlValue for JQL dates.
 */
package eu.torveren.client4jira.lib;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import eu.torveren.client4jira.CommentEdit;
import eu.torveren.client4jira.IssueEdit;
import eu.torveren.client4jira.IssueList;
import eu.torveren.client4jira.IssueView;
import eu.torveren.client4jira.JqlFilterFormEdit;
import eu.torveren.client4jira.JqlSearch;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.TextSink;
import eu.torveren.client4jira.UrlCatcher;
import eu.torveren.client4jira.base.AnalyticsTracker;
import eu.torveren.client4jira.json.JsonIssue;
import eu.torveren.client4jira.json.JsonSearchResult;
import eu.torveren.client4jira.json.JsonTransition;
import eu.torveren.client4jira.lib.adapters.CompositeViewBinder;
import eu.torveren.client4jira.lib.adapters.ImageViewBinder2;
import eu.torveren.client4jira.lib.adapters.StarViewBinder;
import eu.torveren.client4jira.lib.adapters.SummaryViewBinder;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.noop.NullTracker;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.AttachmentTable;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.CommentTemplateTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueField;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.JiraAttachmentsProvider;
import eu.torveren.client4jira.provider.LinkFilterIssueContract;
import eu.torveren.client4jira.provider.LinkedIssuesTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.WorklogTable;
import eu.torveren.client4jira.service.FileDownloadService;
import eu.torveren.client4jira.task.EditCommentTask;
import eu.torveren.client4jira.task.EntityDeleteTask;
import eu.torveren.client4jira.task.EntityType;
import eu.torveren.client4jira.task.RefreshServerInfoTask;
import eu.torveren.client4jira.task.TransitionPickerTask;
import eu.torveren.client4jira.task.TransitionTask;
import eu.torveren.client4jira.task.WorklogSubmitTask;
import eu.torveren.client4jira.widget.TimePreference;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * The app's shared helpers: preferences and counters, network and sync policy, account access,
 * navigation, dialogs, formatting and parsing. Three sync helpers are instance methods.
 */
public class AppUtils {

    /**
     * syncFilter hands this authority to applyBatch, so the batch of link deletes goes to the
     * provider registered under it.
     */
    private static final String AUTHORITY = "eu.torveren.client4jira.provider.JiraClientProvider";
    /** Unit letters of a stored period, by unit index as TimePeriodPref stores it. */
    private static final String PERIOD_UNITS = "mhdw";
    /**
     * Calendar length of each unit, in PERIOD_UNITS order: a minute, an hour, a 24-hour day and a
     * 7-day week. parsePeriodMillis uses these for preference windows, unlike the shorter work
     * units below.
     */
    private static final long[] PERIOD_UNIT_MILLIS = {60000L, 3600000L, 86400000L, 604800000L};
    /** Jira's work units, in the same order as PERIOD_UNITS: a day is 8 hours, a week 5 days. */
    private static final long[] WORK_UNIT_MILLIS = {60000L, 3600000L, 28800000L, 144000000L};
    /**
     * Matches one number-and-unit pair of a duration. parseDurationMillis finds pairs one at a
     * time, so any text between pairs is ignored. Because matching ignores case, "2H" counts as
     * two hours.
     */
    private static final Pattern DURATION_PART = Pattern.compile("([0-9]+)\\s*([mhdw])", Pattern.CASE_INSENSITIVE);
    /** Matches a whole Jira duration such as "1w 2d 3h 30m"; shared, so reset it before use. */
    public static final Matcher durationListMatcher = Pattern.compile("\\s*([0-9]+\\s*[mhdw]\\s*)+",
            Pattern.CASE_INSENSITIVE).matcher("");
    /**
     * One shared tracker for the whole process, handed out by getAnalyticsTracker.
     */
    private static final AnalyticsTracker TRACKER = new NullTracker();
    /**
     * Built once and returned by getSyncAccount, so every caller gets the same Account instance.
     */
    private static final Account SYNC_ACCOUNT = new Account("Client4Jira", "eu.torveren.client4jira");

    /**
     * Instances exist only for syncFilter, queryIssues and getProjectIdAndKey; the class holds no
     * instance state.
     */
    public AppUtils() {
    }

    // ---- preferences and counters

    public static SharedPreferences getDefaultPreferences(Context context) {
        // Every preference helper below reads and writes this one default file, so keys used by
        // different screens share one namespace.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The key is resolved from a string resource, so the stored key is the resource's text, not
     * its numeric id.
     */
    public static boolean getBooleanPreference(Context context, int keyRes, boolean def) {
        return getBooleanPreferenceByKey(context, context.getString(keyRes), def);
    }

    /**
     * Resolves the key the same way as the getter, so both helpers address the same entry.
     */
    public static void setBooleanPreference(Context context, int keyRes, boolean value) {
        setBooleanPreferenceByKey(context, context.getString(keyRes), value);
    }

    public static boolean getBooleanPreferenceByKey(Context context, String key, boolean def) {
        return getDefaultPreferences(context).getBoolean(key, def);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so a read
     * right after this call already sees the new value.
     */
    public static void setBooleanPreferenceByKey(Context context, String key, boolean value) {
        getDefaultPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * SharedPreferences throws ClassCastException when the key already holds a value of another
     * type.
     */
    public static int getIntPreference(Context context, String key, int def) {
        return getDefaultPreferences(context).getInt(key, def);
    }

    public static void setIntPreference(Context context, String key, int value) {
        getDefaultPreferences(context).edit().putInt(key, value).apply();
    }

    /** Counts one more use of an action (statistics, rating prompt). */
    public static void incrementCounterPreference(Context context, int keyRes) {
        SharedPreferences sp = getDefaultPreferences(context);
        String key = context.getString(keyRes);
        // A missing key counts from 0, so the first call stores 1 and the fifth stores 5.
        sp.edit().putInt(key, sp.getInt(key, 0) + 1).apply();
    }

    /** Remembers that the user went to rate the app, and opens its store page. */
    public static void markAppRated(Context context) {
        // The flag is stored before the store page is opened, so it stays set even if starting the
        // store fails.
        setBooleanPreference(context, R.string.pk_rated, true);
        // All nulls select this app's own package and send no referrer.
        openAppStore(context, null, null, null, null);
    }

    public static boolean isDarkTheme(Context context) {
        // The theme key holds a boolean. True selects the dark variant; with nothing stored, the
        // light theme is used.
        return getBooleanPreference(context, R.string.pk_ui_theme, false);
    }

    public static int getThemeResId(Context context) {
        return isDarkTheme(context) ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    /** Start of the "discussed" window: now minus the "recent" period (default 14 days). */
    public static long getDiscussedSinceMillis(Context context, SharedPreferences prefs) {
        // Worked example with the default "142": parsePeriod reads it as 14 days, which is 1 209
        // 600 000 ms, and that amount is subtracted from the current time.
        return System.currentTimeMillis()
                - parsePeriodMillis(prefs.getString(context.getString(R.string.pk_jira_recent), "142"));
    }

    /**
     * Selection over the filters of one account (the only argument): hidden filters are left out,
     * and so are local ones when only remote filters are used.
     */
    public static String filterSelection(Context context) {
        // The single ? takes the account id, so callers must pass exactly one selection argument.
        // When the remote-only preference is set, " AND local=0" is appended so that only server
        // filters remain.
        return "account_id=? AND hidden=0"
                + (getBooleanPreference(context, R.string.pk_ui_use_remote_filters_only, false) ? " AND local=0" : "");
    }

    // ---- network and sync policy

    /** Type of the connected network (ConnectivityManager.TYPE_*), or -1 when there is none. */
    public static int getSyncNetworkState(Context context) {
        // getActiveNetworkInfo returns null when there is no network at all. A network that exists
        // but is still connecting also counts as none below.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    /** Connected, and on Wi-Fi when sync is limited to Wi-Fi. */
    public static boolean isSyncAllowed(Context context) {
        int state = getSyncNetworkState(context);
        // Example: on mobile data with the Wi-Fi-only preference set, the state is not -1, but it
        // is neither Wi-Fi nor is the preference cleared, so sync is refused.
        return state != -1 && (state == ConnectivityManager.TYPE_WIFI
                || !getBooleanPreference(context, R.string.pk_sync_wifi, false));
    }

    /** 1: send now; 0: ask first (a network sync may not use); -1: no network, a toast says so. */
    public static int checkNetworkAndNotify(Context context) {
        if (getSyncNetworkState(context) == -1) {
            Toast.makeText(context, R.string.err_network_not_available, Toast.LENGTH_SHORT).show();
            return -1;
        }
        // A connection exists at this point, so 0 can only mean a non-Wi-Fi network while sync is
        // limited to Wi-Fi.
        return isSyncAllowed(context) ? 1 : 0;
    }

    /** Asks before using a network the sync settings exclude; the first label accepts. */
    public static void showNetworkAccessDialog(Context context, LoadListener listener, Integer[] buttonLabels) {
        // One listener object, built around the caller's LoadListener, serves both buttons.
        NetworkAccessListener buttons = new NetworkAccessListener(listener);
        // buttonLabels needs at least two entries: index 0 labels the accepting button and index 1
        // the refusing one.
        new AlertDialog.Builder(context).setTitle(R.string.ttl_confirm).setMessage(R.string.apputils_msg_mobile_data)
                .setPositiveButton(buttonLabels[0], buttons).setNegativeButton(buttonLabels[1], buttons).show();
    }

    /**
     * End of the nightly quiet window (quiet-from/to times, "H:M") when now is inside it, else -1.
     * The window may span midnight, e.g. 22:00 to 7:00.
     */
    public static long getQuietPeriodEnd(Context context) {
        SharedPreferences sp = getDefaultPreferences(context);
        String from = sp.getString(context.getString(R.string.pk_sync_quiet_from), null);
        String to = sp.getString(context.getString(R.string.pk_sync_quiet_to), null);
        // If either time is unset there is no quiet window at all.
        if (from == null || to == null) {
            return -1;
        }
        Calendar now = Calendar.getInstance();
        // All three values are minutes since midnight, so 22:00 is 1320 and 7:00 is 420.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = TimePreference.getHour(from) * 60 + TimePreference.getMinute(from);
        int end = TimePreference.getHour(to) * 60 + TimePreference.getMinute(to);
        // When start is at most end, the window lies within one day; otherwise it wraps midnight.
        // Example for 22:00–7:00: start 1320 is above end 420, so 23:30 (1410) and 3:00 (180) are
        // inside, while 12:00 (720) is not. Equal times give an empty window, because minute >=
        // start and minute < end cannot both hold.
        boolean inside = start <= end ? minute >= start && minute < end : minute >= start || minute < end;
        if (!inside) {
            return -1;
        }
        // The clone is needed so that now keeps the current time for the comparison below.
        Calendar endTime = (Calendar) now.clone();
        endTime.set(Calendar.HOUR_OF_DAY, end / 60);
        endTime.set(Calendar.MINUTE, end % 60);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        // If today's end time has already passed, the window ends tomorrow. At 23:30 in a
        // 22:00–7:00 window, 7:00 today lies behind now, so a day is added. At 3:00 it still lies
        // ahead and is used as is.
        if (!endTime.after(now)) {
            endTime.add(Calendar.DAY_OF_MONTH, 1);
        }
        return endTime.getTimeInMillis();
    }

    /**
     * True when auto refresh is on and the row's last_refresh is older than the quiet period. The
     * callers refresh at once, so the row is stamped here and the next quiet period starts now.
     */
    public static boolean isSyncDue(Context context, int autoPrefRes, int quietPrefRes, Uri table, long rowId) {
        Uri row = ContentUris.withAppendedId(table, rowId);
        // Example with the default quiet period "11", which is one hour. A row refreshed 90
        // minutes ago has an age of 5 400 000 ms, above 3 600 000, so it is due. A row never
        // stamped reads 0, so its age is the whole time since the epoch and it is due.
        boolean due = getBooleanPreference(context, autoPrefRes, false)
                && refreshAge(context, row, "last_refresh") > quietPeriodMillis(context, quietPrefRes);
        if (due) {
            // Stamping before returning means a second check within the same hour finds a fresh
            // row and gets false.
            ContentValues values = new ContentValues();
            values.put("last_refresh", System.currentTimeMillis());
            context.getContentResolver().update(row, values, null, null);
        }
        return due;
    }

    /**
     * True when the activity stream of the row (account or project) is not due for its automatic
     * refresh: auto refresh is off, or its quiet period has not passed since last_refresh_activity.
     */
    public static boolean isActivityInQuietPeriod(Context context, int autoPrefRes, int quietPrefRes, Uri table,
            long rowId) {
        // Uses <= where isSyncDue uses >, so at exactly the quiet period's length a row still
        // counts as quiet. Unlike isSyncDue, nothing is stamped here.
        return !getBooleanPreference(context, autoPrefRes, false)
                || refreshAge(context, ContentUris.withAppendedId(table, rowId), "last_refresh_activity")
                <= quietPeriodMillis(context, quietPrefRes);
    }

    private static long refreshAge(Context context, Uri row, String column) {
        Cursor cursor = context.getContentResolver().query(row, new String[]{column}, null, null, null);
        // A missing row gives a last value of 0, which makes the age the full time since the
        // epoch.
        long last = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return System.currentTimeMillis() - last;
    }

    private static long quietPeriodMillis(Context context, int quietPrefRes) {
        // The default "11" means one hour: the number is 1 and unit index 1 is hours.
        return parsePeriodMillis(getDefaultPreferences(context).getString(context.getString(quietPrefRes), "11"));
    }

    /** The one device account the sync adapter runs under. */
    public static Account getSyncAccount() {
        return SYNC_ACCOUNT;
    }

    /** Refreshes the server metadata of every account. */
    public static void syncAllAccounts(Context context) {
        Cursor cursor = context.getContentResolver().query(AccountTable.CONTENT_URI, SqlUtils.PROJECTION_ID, null,
                null, null);
        // The array is sized from the count and filled by cursor position, so ids[i] holds the
        // i-th account row.
        Long[] ids = new Long[cursor.getCount()];
        while (cursor.moveToNext()) {
            ids[cursor.getPosition()] = cursor.getLong(0);
        }
        cursor.close();
        // On the thread-pool executor this refresh can run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        new RefreshServerInfoTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids);
    }

    /** Sends every comment waiting in the outbox. */
    public static void syncAllQueuedComments(Context context) {
        Cursor cursor = context.getContentResolver().query(CommentTable.CONTENT_URI,
                new String[]{"_id", "issue_id", "body"}, "queued=?", SqlUtils.ARGS_ONE, null);
        while (cursor.moveToNext()) {
            // Starts one task per queued comment, passing the body, the comment's row id and 1,
            // and runs it with the issue id. The loop starts every task and does not wait for any
            // of them.
            new EditCommentTask(context, cursor.getString(2), cursor.getLong(0), 1).execute(cursor.getLong(1));
        }
        cursor.close();
    }

    /** Sends every worklog not yet on the server, one task per issue. */
    public static void syncAllWorklogs(Context context) {
        Map<Long, List<Long>> worklogsByIssue = new HashMap<Long, List<Long>>();
        // Selects rows whose jira_id is null or at most the SqlUtils.ARGS_ZERO bound; these
        // worklogs have not reached the server.
        Cursor cursor = context.getContentResolver().query(WorklogTable.CONTENT_URI, new String[]{"_id", "issue_id"},
                "jira_id IS NULL OR jira_id<=?", SqlUtils.ARGS_ZERO, null);
        // Groups worklogs by issue id, so an issue with three pending worklogs ends up with one
        // list of three row ids.
        while (cursor.moveToNext()) {
            List<Long> worklogs = worklogsByIssue.get(cursor.getLong(1));
            if (worklogs == null) {
                worklogs = new ArrayList<Long>();
                worklogsByIssue.put(cursor.getLong(1), worklogs);
            }
            worklogs.add(cursor.getLong(0));
        }
        cursor.close();
        for (Map.Entry<Long, List<Long>> entry : worklogsByIssue.entrySet()) {
            // Each task gets the issue's worklog ids and their count and runs with the issue id.
            // The HashMap imposes no order on which issue is sent first.
            new WorklogSubmitTask(context, false, entry.getValue(), entry.getValue().size()).execute(entry.getKey());
        }
    }

    /**
     * Runs a filter's JQL on its server, stores the issues in result order and drops the filter's
     * links to issues no longer found. A full (background) sync also updates the filter's
     * notification.
     */
    public void syncFilter(Context context, long filterId, boolean fullSync)
            throws IOException, UntrustedCertificateException, RemoteException, OperationApplicationException {
        ContentResolver cr = context.getContentResolver();
        SharedPreferences sp = getDefaultPreferences(context);
        Uri filterUri = ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId);
        Cursor cursor = cr.query(filterUri, new String[]{"account_id", "project_id", "jql"}, null, null, null);
        // If the filter row has been deleted, the sync ends quietly: nothing is stored and nothing
        // is stamped.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        long accountId = cursor.getLong(0);
        long projectId = cursor.getLong(1);
        // A null JQL is treated as empty, which later leaves only the project clause, if there is
        // one.
        String jql = cursor.getString(2) == null ? "" : cursor.getString(2);
        cursor.close();

        // The placeholders take the recent and soon periods as relative dates. With both set to
        // "142", %RECENT% becomes -14d, because the '-' is prepended to the stored text, and
        // %SOON% becomes 14d.
        jql = jql.replace("%RECENT%", toJqlValue('-' + sp.getString(context.getString(R.string.pk_jira_recent), "142")))
                .replace("%SOON%", toJqlValue(sp.getString(context.getString(R.string.pk_jira_soon), "142")));
        // A project filter is limited to its project; the ordering stays at the end.
        int order = jql.toUpperCase(Locale.US).indexOf("ORDER BY");
        String where = (order < 0 ? jql : jql.substring(0, order)).trim();
        // Example: the JQL "status = Open ORDER BY updated" with project key ABC becomes project =
        // "ABC" AND (status = Open) ORDER BY updated. An empty where part leaves just project =
        // "ABC". The parentheses keep an OR inside the filter from escaping the project limit.
        if (projectId > 0) {
            cursor = cr.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), new String[]{"key"},
                    null, null, null);
            // If the project row is missing, the JQL is left without a project limit.
            if (cursor.moveToFirst()) {
                where = "project = \"" + cursor.getString(0) + "\"" + (where.isEmpty() ? "" : " AND (" + where + ")");
            }
            cursor.close();
        }
        // Appends the ordering clause, with a leading space, after the possibly extended where
        // part.
        jql = where + (order < 0 ? "" : " " + jql.substring(order));

        IssueSyncer syncer = new IssueSyncer(context, accountId);
        // Setting the filter id makes the syncer keep result positions, and it lets queryIssues
        // check whether this filter's sync was cancelled.
        syncer.setFilterId(filterId);
        // Four preferences, all off by default, decide how much is fetched per issue: related
        // issues, details, watchers and changelog.
        Set<Long> found = queryIssues(context,
                getBooleanPreference(context, R.string.pk_jira_download_related_issues, false),
                getBooleanPreference(context, R.string.pk_sync_issue_details, false),
                getBooleanPreference(context, R.string.pk_sync_issue_watchers, false),
                getBooleanPreference(context, R.string.pk_sync_issue_changelog, false),
                loadAccount(context, cr, accountId), syncer, jql);

        // Deletes are collected first and run as one batch after the cursor is closed, rather than
        // deleting rows while the cursor is still reading them.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        cursor = cr.query(LinkFilterIssueContract.CONTENT_URI, new String[]{"issue_id"}, "filter_id=?",
                SqlUtils.idArgs(filterId), null);
        while (cursor.moveToNext()) {
            // found holds the local ids of this run's results, so a linked issue missing from it
            // has dropped out of the filter. Only the link is deleted; the issue row itself stays.
            if (!found.contains(cursor.getLong(0))) {
                ops.add(ContentProviderOperation.newDelete(LinkFilterIssueContract.CONTENT_URI)
                        .withSelection("filter_id=? AND issue_id=?", SqlUtils.twoIdArgs(filterId, cursor.getLong(0)))
                        .build());
            }
        }
        cursor.close();
        cr.applyBatch(AUTHORITY, ops);

        // The stamp is written only after the search and the cleanup have succeeded. An exception
        // above leaves last_refresh unchanged.
        ContentValues values = new ContentValues();
        values.put("last_refresh", System.currentTimeMillis());
        cr.update(filterUri, values, null, null);
        // Only a full sync touches the filter's notification.
        if (fullSync) {
            Notifications.updateFilterNotification(context, cr, filterId);
        }
    }

    /**
     * Stores every issue the JQL finds, page by page, with its position in the result (kept when
     * the syncer has a filter), and returns their local ids.
     */
    public Set<Long> queryIssues(Context context, boolean related, boolean details, boolean watchers,
            boolean changelog, JiraRestClient jira, IssueSyncer syncer, String jql)
            throws IOException, UntrustedCertificateException, RemoteException, OperationApplicationException {
        // A set, so an issue returned on two pages appears only once in the result.
        Set<Long> ids = new HashSet<Long>();
        // position serves both as the start index of the next page and as the running rank stored
        // with each issue.
        int position = 0;
        JsonSearchResult result;
        // The loop also ends on an empty page, so a total larger than what the server actually
        // returns still terminates.
        do {
            // Example: with a total of 120 and 50 issues per page, the searches start at 0, 50 and
            // 100. After the third page position is 120, which is not below the total, so the loop
            // ends.
            result = jira.searchIssues(jql, position, details, changelog);
            // A cancelled sync (SyncManager.cancelFilter interrupts it) stores nothing more.
            if (Thread.currentThread().isInterrupted() || SyncManager.isFilterCancelled(syncer.getFilterId())) {
                // InterruptedIOException is an IOException, so it leaves through the declared
                // throws, and the issues already stored stay stored.
                throw new InterruptedIOException();
            }
            for (JsonIssue issue : result.issues) {
                ids.add(syncer.saveIssueWithPosition(issue, position++));
                // Watchers are fetched for one issue at a time, and only when the issue has some
                // and the search result did not already include the list.
                if (watchers && issue.fields.watches.watchCount > 0 && issue.fields.watches.watchers == null) {
                    syncer.saveWatchers(jira.getWatchers(issue.key));
                }
                syncer.saveWorklogs(jira, issue);
            }
        } while (!result.issues.isEmpty() && position < result.total);
        // Related issues are fetched once, after all pages, through the same syncer.
        if (related) {
            syncer.syncRelatedIssues(context, jira);
        }
        return ids;
    }

    /** The issue menu's transition: needs a connection, then offers the issue's transitions. */
    public static void syncIssue(Context context, long accountId, long projectId, long issueId) {
        // The connection is checked first. On success the context is cast to Activity, so callers
        // must pass an activity.
        if (getSyncNetworkState(context) == -1) {
            Toast.makeText(context, R.string.err_network_not_available, Toast.LENGTH_SHORT).show();
        } else {
            transitionIssue((Activity) context, accountId, projectId, issueId);
        }
    }

    // ---- data and account access

    /** REST client for an account row, or null when there is no such account. */
    public static JiraRestClient loadAccount(Context context, ContentResolver resolver, long accountId) {
        // The stored server version is read and passed to the client along with the URL and
        // credentials.
        Cursor cursor = resolver.query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId),
                new String[]{"url", "username", "password", "server_version"}, null, null, null);
        JiraRestClient client = null;
        if (cursor.moveToFirst()) {
            client = new JiraRestClient(context, cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3));
        }
        cursor.close();
        return client;
    }

    /** [0] the issue's project id (Long), [1] that project's key (String). */
    public List<Object> getProjectIdAndKey(Context context, long issueId) {
        ContentResolver cr = context.getContentResolver();
        // The id is boxed so that a missing issue or project can be reported as null in the
        // result.
        Long projectId = null;
        String projectKey = null;
        Cursor cursor = cr.query(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId),
                new String[]{"project_id"}, null, null, null);
        if (cursor.moveToFirst()) {
            projectId = cursor.getLong(0);
        }
        cursor.close();
        if (projectId != null) {
            cursor = cr.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), new String[]{"key"},
                    null, null, null);
            if (cursor.moveToFirst()) {
                projectKey = cursor.getString(0);
            }
            cursor.close();
        }
        // Arrays.asList returns a fixed-size list: set works, but add and remove throw. Example:
        // an issue in project 7 with key ABC gives [7, "ABC"]; a missing issue gives [null, null].
        return Arrays.<Object>asList(projectId, projectKey);
    }

    /** Stars or unstars a row, recording when (starred_ts, read when settings are exported). */
    public static void setStarred(Context context, Uri row, boolean starred) {
        ContentValues values = new ContentValues();
        values.put("star", starred);
        // The time is written for both starring and unstarring.
        values.put("starred_ts", System.currentTimeMillis());
        context.getContentResolver().update(row, values, null, null);
    }

    /** Flips a 0/1 column of the list row that holds the clicked view. */
    public static void toggleBooleanColumnInList(Activity activity, View view, Uri table, String column) {
        View parent = (View) view.getParent();
        // Walks up from the clicked view, which may sit inside nested layouts, to the enclosing
        // list. The row id then comes from that list's adapter.
        while (!(parent instanceof AbsListView)) {
            parent = (View) parent.getParent();
        }
        AbsListView list = (AbsListView) parent;
        int position = list.getPositionForView(view);
        // A view that is no longer shown as a row of the list gives INVALID_POSITION, and nothing
        // changes.
        if (position == AbsListView.INVALID_POSITION) {
            return;
        }
        Uri row = ContentUris.withAppendedId(table, list.getItemIdAtPosition(position));
        Cursor cursor = activity.getContentResolver().query(row, new String[]{column}, null, null, null);
        // The new value is the opposite of the stored one: 0 becomes true and any other value
        // becomes false. A missing row also gives false.
        boolean value = cursor.moveToFirst() && cursor.getShort(0) == 0;
        cursor.close();
        // Star changes go through setStarred so that starred_ts is updated as well.
        if ("star".equals(column)) {
            setStarred(activity, row, value);
        } else {
            ContentValues values = new ContentValues();
            values.put(column, value);
            activity.getContentResolver().update(row, values, null, null);
        }
    }

    /** Removes the issue links of a filter, version or component; the issues themselves stay. */
    public static void removeIssues(Context context, EntityType type, long id) {
        // The task runs in the background, so this method returns before the links are gone.
        new EntityDeleteTask(context, type).execute(id);
    }

    public static void confirmRemoveFilterIssues(Context context, EntityType type, long id) {
        // Answering no or dismissing the dialog does nothing. Only yes passes the type and id to
        // the listener.
        new AlertDialog.Builder(context).setTitle(R.string.ttl_confirm).setMessage(R.string.apputils_msg_remove_issues)
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new RemoveIssuesListener(context, type, id)).show();
    }

    /**
     * Starts tracking time on an issue and posts the ongoing notification. Time already tracked
     * (pausedMillis, when resuming) moves the start back, so the running total includes it.
     */
    public static void recordTrackedTime(Context context, long issueId, long pausedMillis) {
        ContentResolver cr = context.getContentResolver();
        Uri row = ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId);
        Cursor cursor = cr.query(row, new String[]{"key", "project_id", "jira_id"}, null, null, null);
        // If the issue row is missing, nothing is written and no notification is shown.
        if (cursor.moveToFirst()) {
            String key = cursor.getString(0);
            long projectId = cursor.getLong(1);
            long jiraId = cursor.getLong(2);
            String project = null;
            Cursor projectCursor = cr.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId),
                    SqlUtils.PROJECTION_NAME, null, null, null);
            if (projectCursor.moveToFirst()) {
                project = projectCursor.getString(0);
            }
            projectCursor.close();
            // The issue's row id doubles as the notification id, giving one notification per
            // issue. The cast to int keeps only the low 32 bits.
            int notificationId = (int) issueId;
            ContentValues values = new ContentValues();
            // Example: resuming after 10 minutes already tracked, pausedMillis is 600 000, so
            // track_time is set 10 minutes in the past and the elapsed time reads 10 minutes at
            // once.
            values.put("track_time", System.currentTimeMillis() - pausedMillis);
            // Paused time is cleared because it is now folded into track_time. fillIssueHeader
            // treats either column above 0 as tracked.
            values.put("track_paused_time", 0);
            values.put("track_notif_id", notificationId);
            cr.update(row, values, null, null);
            // The project name is null when the project row is missing.
            Notifications.showTrackingNotification(context, issueId, project, key, notificationId, jiraId);
        }
        cursor.close();
    }

    /** Folder of downloaded attachments, one subfolder per issue key (see FileDownloadService). */
    public static File getAttachmentCacheDir(Context context) {
        // Uses the external cache when storage is mounted, otherwise the internal cache. The
        // folder is not created here.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, "attachments");
    }

    // ---- navigation

    public static void openIssue(Context context, long issueId) {
        context.startActivity(new Intent(context, IssueView.class).putExtra("id", issueId));
    }

    /** The create form; in create mode IssueEdit reads the issue type row from "id". */
    public static void openIssueCreate(Context context, long accountId, long projectId, long issueTypeId) {
        Intent intent = new Intent(context, IssueEdit.class);
        // 1000 is the operation value this form is started with for a new issue; transitionIssue
        // starts the same form with 3000.
        intent.putExtra("OPERATION", 1000);
        intent.putExtra("account_id", accountId);
        intent.putExtra("project_id", projectId);
        intent.putExtra("id", issueTypeId);
        context.startActivity(intent);
    }

    public static void openIssueList(Context context, int listMode, long accountId, long projectId) {
        Intent intent = new Intent(context, IssueList.class);
        intent.putExtra("issue_list_mode", listMode);
        intent.putExtra("account_id", accountId);
        intent.putExtra("project_id", projectId);
        context.startActivity(intent);
    }

    /**
     * Opens the issue at the other end of a link. One not stored yet is fetched by UrlCatcher from
     * its browse address on the account's server.
     */
    public static void openIssueLink(Context context, long issueId, long linkId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContentUris.withAppendedId(LinkedIssuesTable.CONTENT_URI, linkId),
                new String[]{"inward_issue", "outward_issue", "inward_key", "outward_key", "account_id"}, null, null,
                null);
        if (cursor.moveToFirst()) {
            // this issue on the outward side means the other one is inward
            int side = cursor.getLong(1) == issueId ? 0 : 1;
            // Columns 0 and 1 are the inward and outward issue ids, and columns 2 and 3 their
            // keys, so side + 2 picks the key on the same side. Example: issueId 5 with
            // outward_issue 5 gives side 0, which selects the inward issue and inward_key.
            long otherId = cursor.getLong(side);
            String otherKey = cursor.getString(side + 2);
            // An id of 0 or below means the other issue is not stored locally and is known only by
            // its key.
            if (otherId > 0) {
                openIssue(context, otherId);
            } else {
                Cursor account = cr.query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, cursor.getLong(4)),
                        new String[]{"url"}, null, null, null);
                // Without the account row, nothing is opened.
                if (account.moveToFirst()) {
                    // Only the scheme and authority of the account URL are kept, and "/browse/"
                    // plus the key is appended to them.
                    Uri server = Uri.parse(account.getString(0));
                    context.startActivity(new Intent(context, UrlCatcher.class).setData(Uri.parse(
                            server.getScheme() + "://" + server.getAuthority() + "/browse/" + otherKey)));
                }
                account.close();
            }
        }
        cursor.close();
    }

    /** Same as editFilter, from the filter's issue list. */
    public static void openFilter(Context context, long filterId, long accountId, long projectId) {
        editFilter(context, filterId, accountId, projectId);
    }

    /**
     * Edits a filter, request code 10000: a local filter in the filter form, a server filter or a
     * JQL search row (local -1) in the JQL search.
     */
    public static void editFilter(Context context, long filterId, long accountId, long projectId) {
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(FilterTable.CONTENT_URI,
                filterId), new String[]{"local"}, null, null, null);
        // Only a local value of exactly 1 opens the form. A missing row falls through to
        // JqlSearch.
        boolean local = cursor.moveToFirst() && cursor.getShort(0) == 1;
        cursor.close();
        Intent intent = new Intent(context, local ? JqlFilterFormEdit.class : JqlSearch.class);
        intent.putExtra("id", filterId);
        intent.putExtra("account_id", accountId);
        intent.putExtra("project_id", projectId);
        ((Activity) context).startActivityForResult(intent, 10000);
    }

    /** Opens a stored comment in the comment editor (OPER 1, edit). */
    public static void editComment(Context context, long commentId) {
        Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(CommentTable.CONTENT_URI,
                commentId), new String[]{"issue_id", "body"}, null, null, null);
        if (cursor.moveToFirst()) {
            Intent intent = new Intent(context, CommentEdit.class);
            // Here "id" carries the issue's row id, not the comment's; the comment's id goes in
            // COMMENT_ID.
            intent.putExtra("id", cursor.getLong(0));
            intent.putExtra("COMMENT", cursor.getString(1));
            intent.putExtra("OPER", 1);
            intent.putExtra("COMMENT_ID", commentId);
            context.startActivity(intent);
        }
        cursor.close();
    }

    /** Shows a downloaded attachment in a viewer app, or else starts its download. */
    public static void openAttachment(Context context, long attachmentId) {
        Uri row = ContentUris.withAppendedId(AttachmentTable.CONTENT_URI, attachmentId);
        Cursor cursor = context.getContentResolver().query(row, new String[]{"downloaded", "local_file", "mime_type"},
                null, null, null);
        if (cursor.moveToFirst()) {
            // Three checks come before viewing: the row is flagged as downloaded, it has a file
            // path, and that file still exists. If the cache was cleared since the download, the
            // attachment is downloaded again.
            if (cursor.getShort(0) == 1 && cursor.getString(1) != null && new File(cursor.getString(1)).exists()) {
                Intent view = new Intent(Intent.ACTION_VIEW);
                // The viewer gets a provider URI with a read grant instead of the file path.
                view.setDataAndType(Uri.parse(JiraAttachmentsProvider.buildAttachmentUri(attachmentId)),
                        cursor.getString(2));
                view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A chooser is always shown, even when a default viewer is set.
                context.startActivity(Intent.createChooser(view, null));
            } else {
                // The download service is started with the download action and the attachment's
                // row URI as its data.
                context.startService(new Intent(context, FileDownloadService.class)
                        .setAction("eu.torveren.client4jira.download_attachment").setData(row));
            }
        }
        cursor.close();
    }

    /** Fetches the issue's transitions and offers them in a list. */
    public static void transitionIssue(Activity activity, long accountId, long projectId, long issueId) {
        new TransitionPickerTask(activity, accountId, projectId, issueId).execute(issueId);
    }

    /** Runs a transition: on the edit screen when it asks for fields, otherwise at once. */
    public static void transitionIssue(Activity activity, long accountId, long projectId, long issueId,
            JsonTransition transition) {
        // A null or empty fields map means the transition needs no input.
        if (transition.fields != null && !transition.fields.isEmpty()) {
            Intent intent = new Intent(activity, IssueEdit.class);
            intent.putExtra("OPERATION", 3000);
            intent.putExtra("id", issueId);
            // The transition id is passed as a long.
            intent.putExtra("TRANSITION", transition.id.longValue());
            intent.putExtra("account_id", accountId);
            intent.putExtra("project_id", projectId);
            activity.startActivity(intent);
        } else {
            // TransitionTask posts its second argument as the request body
            new TransitionTask(activity, "{\"transition\":{\"id\":\"" + transition.id + "\"}}").execute(issueId);
        }
    }

    /**
     * Opens an app's store page, this app's when packageName is null; non-null source, medium and
     * campaign are passed on as the install referrer.
     */
    public static void openAppStore(Context context, String packageName, String source, String medium,
            String campaign) {
        // The whole utm string is encoded into one referrer value, so its '&' and '=' do not split
        // the outer query. Example: source "a" and medium "b" give
        // referrer=utm_source%3Da%26utm_medium%3Db. Medium and campaign are dropped whenever
        // source is null.
        String query = "id=" + (packageName == null ? context.getPackageName() : packageName)
                + (source == null ? "" : "&referrer=" + Uri.encode("utm_source=" + source
                + (medium == null ? "" : "&utm_medium=" + medium) + (campaign == null ? "" : "&utm_campaign=" + campaign)));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query));
        // When no app handles the market scheme, the same query is sent to the store's web page in
        // a browser.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?" + query));
        }
        context.startActivity(intent);
    }

    public static void openCommunity(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(context.getString(R.string.apputils_community_url))));
    }

    /** Mail to the developer, with the app version and device in the subject. */
    public static void sendFeedbackEmail(Context context) {
        String version = "";
        // If the version lookup fails, the error is logged and the subject goes out without a
        // version.
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            JiraLog.logThrowable(e);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.apputils_feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + version + " ("
                + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ")");
        // ACTION_SENDTO with a mailto URI limits the chooser to mail apps.
        context.startActivity(Intent.createChooser(intent, null));
    }

    // ---- dialogs and UI helpers

    /**
     * Whether a worklog is sent now: 0 send (the "always" preference is set), 1 keep it locally (no
     * network), 2 a dialog asks; it calls onLoadFinished to send and onLoadStarted to keep it.
     */
    public static int confirmAction(Context context, int prefRes, LoadListener listener) {
        // With no network it returns 1 at once, before the preference is read, so the worklog
        // stays local without a question.
        if (getSyncNetworkState(context) == -1) {
            return 1;
        }
        if (getBooleanPreference(context, prefRes, false)) {
            return 0;
        }
        // The dialog is still open when the method returns 2, so the caller must wait for the
        // listener instead of sending.
        SendChoiceListener buttons = new SendChoiceListener(context, prefRes, listener);
        new AlertDialog.Builder(context).setTitle(R.string.send_to_server).setMessage(R.string.apputils_msg_send_worklog)
                .setPositiveButton(R.string.send_now, buttons).setNeutralButton(R.string.always, buttons)
                .setNegativeButton(R.string.later, buttons).show();
        return 2;
    }

    /** Plain yes/no question; the listener runs on yes. */
    public static void confirmAction(Context context, int titleRes, DialogInterface.OnClickListener listener) {
        // Answering no or dismissing the dialog does nothing.
        new AlertDialog.Builder(context).setTitle(titleRes).setMessage(R.string.dlg_confirm_are_you_sure)
                .setNegativeButton(android.R.string.no, null).setPositiveButton(android.R.string.yes, listener).show();
    }

    /**
     * True when the confirmation preference is off, and the caller goes on at once. Otherwise asks
     * yes / always / no; the listener gets yes and always (and turns the preference off on always).
     */
    public static boolean confirmWithOptions(Context context, int prefRes, int titleRes, String message,
            DialogInterface.OnClickListener noListener, DialogInterface.OnClickListener listener) {
        // The default is true, so the dialog appears until the preference has been turned off.
        if (!getBooleanPreference(context, prefRes, true)) {
            return true;
        }
        // Being cancelable, back or a tap outside closes the dialog, and then neither listener
        // runs.
        new AlertDialog.Builder(context).setCancelable(true).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(titleRes)
                .setMessage(message == null ? context.getString(R.string.dlg_confirm_are_you_sure) : message)
                .setPositiveButton(android.R.string.yes, listener).setNeutralButton(R.string.always, listener)
                .setNegativeButton(android.R.string.no, noListener).show();
        // false tells the caller to wait: the listeners carry on once the user answers.
        return false;
    }

    /** Toast from any thread; details go on a second line. */
    public static void showToastOnMain(Context context, int msgRes, String details) {
        // Either part may be missing. With msgRes 0 and details "x", the text is "\nx", which the
        // trim turns into "x".
        String text = (msgRes == 0 ? "" : context.getString(msgRes)) + (details == null ? "" : "\n" + details);
        // Posting to the main looper lets callers on worker threads raise toasts.
        new Handler(Looper.getMainLooper()).post(new ToastMessageRunnable(context, text.trim()));
    }

    /** Offers to trust a certificate chain the server sent and the device does not know. */
    public static void showUntrustedCertDialog(Context context, X509Certificate[] certificates) {
        // Only the first certificate of the chain is read, so the array must hold at least one.
        String issuer = certificates[0].getIssuerDN().getName();
        // Everything after the first comma of the issuer name is shown. With no comma, indexOf
        // returns -1, the substring starts at 0, and the whole name is used.
        new AlertDialog.Builder(context).setTitle(R.string.dlg_unknown_cert)
                .setMessage(context.getString(R.string.dlg_unknown_cert_msg,
                        issuer.substring(issuer.indexOf(",") + 1).trim()))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new CertificateSaveListener(context, certificates)).show();
    }

    /** Picks a stored comment template for the sink; the neutral button opens the template manager. */
    public static void showCommentTemplates(Activity activity, TextSink sink) {
        // Lists the newest templates first, ordered by their updated time.
        Cursor cursor = activity.getContentResolver().query(CommentTemplateTable.CONTENT_URI,
                new String[]{"_id", "comment"}, null, null, "updated DESC");
        // Both arrays are sized from the count and filled by cursor position, so list item i maps
        // to ids[i] and texts[i].
        long[] ids = new long[cursor.getCount()];
        String[] texts = new String[cursor.getCount()];
        while (cursor.moveToNext()) {
            ids[cursor.getPosition()] = cursor.getLong(0);
            texts[cursor.getPosition()] = cursor.getString(1);
        }
        cursor.close();
        CommentTemplatePickListener listener = new CommentTemplatePickListener(activity, sink, ids, texts);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.apputils_ttl_comment_templates)
                .setNeutralButton(R.string.apputils_manage_templates, listener)
                .setNegativeButton(android.R.string.cancel, null);
        // AlertDialog shows either a message or a list, so the empty case shows a message instead
        // of an empty list.
        if (texts.length == 0) {
            builder.setMessage(R.string.apputils_no_templates);
        } else {
            builder.setItems(texts, listener);
        }
        builder.show();
    }

    /** The issue header without star and tracking button. */
    public static void bindIssueHeader(Activity activity, Cursor issue, boolean showDescription) {
        fillIssueHeader(activity, issue, false, false, showDescription);
    }

    /**
     * Fills the common issue header (layout apputils_issue_header) from a vw_issue row: key,
     * summary, type, status, priority, assignee, and optionally the star, the button that opens a
     * running time tracking, and the description.
     */
    public static void fillIssueHeader(Activity activity, Cursor issue, boolean showStar, boolean showTracking,
            boolean showDescription) {
        // The cursor must already be positioned on a row and carry every column read here;
        // getColumnIndex returns -1 for a missing column.
        View header = activity.findViewById(R.id.common_issue_header);
        setColumnText(header, R.id.issue_key, issue, "key");
        setColumnText(header, R.id.issue_summary, issue, "name");
        setColumnText(header, R.id.issue_type, issue, IssueField.ISSUE_TYPE.toLowerName());
        setColumnText(header, R.id.issue_status, issue, IssueField.STATUS.toLowerName());
        setColumnText(header, R.id.issue_priority, issue, IssueField.PRIORITY.toLowerName());
        setColumnText(header, R.id.issue_assignee, issue, IssueField.ASSIGNEE.toLowerName());
        View star = header.findViewById(R.id.star);
        star.setVisibility(showStar ? View.VISIBLE : View.GONE);
        // The star is bound even when hidden, so it already shows the current value whenever it is
        // made visible.
        new StarViewBinder(activity).setViewValue(star, issue, issue.getColumnIndex("star"));
        // A running issue (track_time) or a paused one (track_paused_time above 0) both count as
        // tracked. This matches recordTrackedTime, which sets one column and clears the other.
        boolean tracked = issue.getLong(issue.getColumnIndex("track_time")) > 0
                || issue.getLong(issue.getColumnIndex("track_paused_time")) > 0;
        header.findViewById(R.id.issue_stop_tracking).setVisibility(showTracking && tracked ? View.VISIBLE : View.GONE);
        TextView description = (TextView) header.findViewById(R.id.issue_description);
        description.setVisibility(showDescription ? View.VISIBLE : View.GONE);
        String text = issue.getString(issue.getColumnIndex("description"));
        // Text is set only when the description is shown and present, so a hidden or null
        // description leaves the view's previous text in place.
        if (showDescription && text != null) {
            // The row's description_is_html flag decides between parsed HTML and plain text.
            description.setText(issue.getShort(issue.getColumnIndex("description_is_html")) == 1
                    ? Html.fromHtml(text) : text);
        }
    }

    /**
     * A null column value leaves the TextView empty.
     */
    private static void setColumnText(View parent, int viewId, Cursor cursor, String column) {
        ((TextView) parent.findViewById(viewId)).setText(cursor.getString(cursor.getColumnIndex(column)));
    }

    /** Tab labels on one line, in the theme's text color. */
    public static void styleTabs(Activity activity, FragmentTabHost tabHost) {
        TabWidget tabs = (TabWidget) tabHost.findViewById(android.R.id.tabs);
        // Uses plain white or black rather than a theme attribute, chosen by the same preference
        // that picks the theme.
        int color = isDarkTheme(activity) ? Color.WHITE : Color.BLACK;
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView title = (TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title);
            // setSingleLine keeps long labels from wrapping.
            title.setSingleLine();
            title.setTextColor(color);
        }
    }

    public static void setMaxLinesCompat(TextView view, int lines) {
        view.setMaxLines(lines);
    }

    /** Issue rows: star, type and priority icons, key, summary (bold while unread), status, assignee. */
    public static SimpleCursorAdapter createIssueListAdapter(Context context) {
        // Starts with no cursor and flags 0: the caller swaps a cursor in later, and the adapter
        // does not requery on its own. The from and to arrays pair up by index, so "key" goes to
        // R.id.issue_key.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.apputils_issue_row, null,
                new String[]{"star", IssueField.ISSUE_TYPE_ICON.toLowerName(), IssueField.PRIORITY_ICON.toLowerName(),
                        "key", "name", IssueField.STATUS.toLowerName(), IssueField.ASSIGNEE.toLowerName()},
                new int[]{R.id.star, R.id.issue_type, R.id.issue_priority, R.id.issue_key, R.id.issue_summary,
                        R.id.issue_status, R.id.issue_assignee}, 0);
        // Three binders handle the star, the type and priority icons, and the summary.
        adapter.setViewBinder(new CompositeViewBinder().addBinder(new StarViewBinder(context))
                .addBinder(new ImageViewBinder2(R.id.issue_type, R.id.issue_priority))
                .addBinder(new SummaryViewBinder(context, R.id.issue_summary)));
        return adapter;
    }

    /** The data usage profiles in DataUsageProfileDialog's order: full, moderate, minimal. */
    public static ListAdapter buildNotificationStrategyAdapter(Context context) {
        // Uses single-choice rows, one per string in the array.
        return new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice,
                context.getResources().getStringArray(R.array.apputils_data_usage_profiles));
    }

    /** "user @ server / project" for the create form's subtitle. */
    public static CharSequence buildUserLabel(Context context, long projectId, long accountId) {
        ContentResolver cr = context.getContentResolver();
        StringBuilder label = new StringBuilder();
        Cursor cursor = cr.query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId),
                new String[]{"username", "name"}, null, null, null);
        // A missing row leaves its part out, so with neither row the label is empty.
        if (cursor.moveToFirst()) {
            label.append(cursor.getString(0)).append(" @ ").append(cursor.getString(1));
        }
        cursor.close();
        cursor = cr.query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), SqlUtils.PROJECTION_NAME,
                null, null, null);
        if (cursor.moveToFirst()) {
            label.append(" / ").append(cursor.getString(0));
        }
        cursor.close();
        // The builder itself is returned as the CharSequence; it is not converted to a String.
        return label;
    }

    /**
     * An HTML page for WebView.loadData around a body, in the theme's colors on a transparent
     * background; noMargin drops the body margin (for values shown under a label). Colors are
     * written without '#', which loadData would cut off.
     */
    public static String buildHtmlPage(Context context, String body, boolean noMargin) {
        boolean dark = isDarkTheme(context);
        // Images are capped at the page width so that wide images do not make the page scroll
        // sideways.
        return "<html><head><meta charset=\"utf-8\"><style>body{color:" + (dark ? "rgb(255,255,255)" : "rgb(0,0,0)")
                + ";background-color:transparent;" + (noMargin ? "margin:0;" : "") + "}a{color:"
                + (dark ? "rgb(102,178,255)" : "rgb(0,0,238)") + "}img{max-width:100%}</style></head><body>" + body
                + "</body></html>";
    }

    // ---- formatting and parsing

    /** Date and time in the user's format; "" for 0, which means no value. */
    public static String formatTimestamp(Context context, long millis) {
        // Negative values also give "", not just 0. The numeric date with year and time follows
        // the device's locale and its 12- or 24-hour setting.
        return millis <= 0 ? "" : DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /** Jira duration in hours and minutes, e.g. 5 400 000 gives "1h 30m"; "" under a minute. */
    public static String formatWorkDuration(long millis) {
        // Integer division drops the seconds, so 59 999 ms gives 0 minutes.
        long minutes = millis / 60000;
        // Hours are not split into days or weeks: 600 minutes gives "10h". For 3 600 000 ms the
        // result is "1h " with a trailing space, which the trim removes.
        return ((minutes >= 60 ? minutes / 60 + "h " : "") + (minutes % 60 > 0 ? minutes % 60 + "m" : "")).trim();
    }

    /** Reads a Jira duration such as "1w 2d 3h 4m" in Jira's work units (1w = 5d, 1d = 8h). */
    public static long parseDurationMillis(String duration) {
        long millis = 0;
        Matcher matcher = DURATION_PART.matcher(duration);
        // Each pair found is added, so repeated units add up: "1h 1h" is two hours.
        while (matcher.find()) {
            // Example: "1w 2d" is 1 × 144 000 000 + 2 × 28 800 000 = 201 600 000 ms, which is 56
            // work hours. Text with no pair gives 0.
            millis += Long.parseLong(matcher.group(1))
                    * WORK_UNIT_MILLIS[PERIOD_UNITS.indexOf(matcher.group(2).toLowerCase(Locale.US))];
        }
        return millis;
    }

    /**
     * Reads a stored period into {number, unit index}, units m, h, d, w: TimePeriodPref's form, a
     * number followed by the unit index ("142" is 14 days), or a number and a unit letter ("2h").
     */
    public static int[] parsePeriod(String period) {
        // The last character is the unit, so the period needs at least two characters.
        int last = period.length() - 1;
        char unit = period.charAt(last);
        // A digit unit is used directly as the index, and a letter is looked up in PERIOD_UNITS.
        // An unknown letter falls back to minutes. Examples: "142" ends in '2', which means days;
        // "2h" gives index 1.
        int index = Character.isDigit(unit) ? unit - '0' : Math.max(0, PERIOD_UNITS.indexOf(unit));
        // The number may carry a sign, so "-142" gives -14.
        return new int[]{Integer.parseInt(period.substring(0, last)), index};
    }

    public static long parsePeriodMillis(String period) {
        int[] parts = parsePeriod(period);
        // Example: "142" gives 14 × 86 400 000 = 1 209 600 000 ms. The int is widened to long
        // before the multiplication.
        return parts[0] * PERIOD_UNIT_MILLIS[parts[1]];
    }

    /** A stored period as a relative JQL date, e.g. "-142" gives "-14d". */
    public static String toJqlValue(String period) {
        int[] parts = parsePeriod(period);
        // The unit is always written as a letter, even when it was stored as an index: "2h" stays
        // "2h" and "11" becomes "1h".
        return String.valueOf(parts[0]) + PERIOD_UNITS.charAt(parts[1]);
    }

    /** A "yyyy-MM-dd" date as epoch milliseconds; null when missing or unreadable. */
    public static Long parseDateToMillis(String date) {
        // A null date returns null without logging anything.
        if (date == null) {
            return null;
        }
        try {
            // Creates a new SimpleDateFormat on each call, since instances are not thread-safe.
            // The date parses as midnight in the default time zone.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            JiraLog.logThrowable(e);
            return null;
        }
    }

    /** First letter in upper case, the rest in lower case if lowerRest, e.g. "OPEN" gives "Open". */
    public static String capitalize(String text, boolean lowerRest) {
        if (text.isEmpty()) {
            return text;
        }
        String rest = text.substring(1);
        // Case mapping uses the default locale. With lowerRest false, "oPEN" gives "OPEN".
        return text.substring(0, 1).toUpperCase() + (lowerRest ? rest.toLowerCase() : rest);
    }

    // ---- miscellaneous

    /** This ("web") build's analytics tracker, which records nothing. */
    public static AnalyticsTracker getAnalyticsTracker() {
        return TRACKER;
    }

    public static boolean isApi16OrLater() {
        return Build.VERSION.SDK_INT >= 16;
    }

    /** DES-encrypts data with the key (its first 8 bytes), as Base64 text; for exported passwords. */
    public static String encryptDes(String key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, desKey(key));
        return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    }

    /** Inverse of encryptDes: data is the Base64 text's bytes. */
    public static byte[] decryptDes(String key, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidKeySpecException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException,
            UnsupportedEncodingException {
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, desKey(key));
        return cipher.doFinal(Base64.decode(data, Base64.NO_WRAP));
    }

    private static SecretKey desKey(String key) throws NoSuchAlgorithmException, InvalidKeyException,
            InvalidKeySpecException, UnsupportedEncodingException {
        // DES takes 8 key bytes: a shorter password is padded with zeros.
        byte[] bytes = key.getBytes("UTF-8");
        return SecretKeyFactory.getInstance("DES").generateSecret(
                new DESKeySpec(java.util.Arrays.copyOf(bytes, Math.max(8, bytes.length))));
    }
}
