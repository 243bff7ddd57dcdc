/*
 * Holds shared projections and selection arguments for provider queries, and builds schema SQL
 * from the marker interfaces a table class declares directly. createTableSql maps each recognised
 * interface to column definitions, and getForeignKeyClauses maps them to FOREIGN KEY clauses; both
 * follow the order of the class's implements clause. The remaining helpers turn ids into selection
 * arguments and build CREATE INDEX statements.
 */
package eu.torveren.client4jira.provider;

import android.content.ContentUris;
import android.net.Uri;

public class SqlUtils {
    public static final String[] PROJECTION_ID = new String[] { "_id" };
    public static final String[] PROJECTION_NAME = new String[] { "name" };
    public static final String[] PROJECTION_ID_NAME = new String[] { "_id", "name" };
    public static final String[] PROJECTION_JIRA_ID = new String[] { "jira_id" };
    public static final String[] PROJECTION_JIRA_STAR = new String[] { "jira_id", "star", "starred_ts" };
    public static final String[] PROJECTION_JIRA_STAR_HIDDEN = new String[] { "jira_id", "star", "starred_ts", "hidden", "hidden_ts", "_id" };
    public static final String[] PROJECTION_ISSUE = new String[] { "_id", "jira_id", "name", "key", "description" };

    /**
     * Ready-made arguments for single-flag selections such as "star=?".
     */
    public static final String[] ARGS_ZERO = new String[] { "0" };
    public static final String[] ARGS_ONE = new String[] { "1" };
    /**
     * COUNT(comment_created) counts only rows where that column is not NULL; the result appears as
     * CNT next to every other column.
     */
    public static final String[] PROJECTION_COUNT_COMMENTS = new String[] {"*", "COUNT(comment_created) as CNT"};

    /**
     * Example: ActivityStreamEntryTable gives "FOREIGN KEY(account_id) REFERENCES account(_id) ,
     * FOREIGN KEY(issue_id) REFERENCES issue(_id) , FOREIGN KEY(project_id) REFERENCES
     * project(_id) "; a class with none of the four markers yields an empty string.
     */
    static String getForeignKeyClauses(Class clazz) {
        Class<?>[] interfaces = clazz.getInterfaces();
        StringBuilder result = new StringBuilder();
        for (Class<?> iface : interfaces) {
            if (iface.equals(IdentifiedTable.class)) {
                // The separator is added only once a clause exists, so the list never starts with
                // a comma.
                result.append(result.length() > 0 ? ", " : "");
                result.append("FOREIGN KEY(account_id) REFERENCES account(_id) ");
            } else if (iface.equals(ProjectScopedTable.class)) {
                result.append(result.length() > 0 ? ", " : "");
                result.append("FOREIGN KEY(project_id) REFERENCES project(_id) ");
            } else if (iface.equals(LinkTable.class)) {
                result.append(result.length() > 0 ? ", " : "");
                result.append("FOREIGN KEY(issue_id) REFERENCES issue(_id) ");
            } else if (iface.equals(WatchableTable.class)) {
                result.append(result.length() > 0 ? ", " : "");
                result.append("FOREIGN KEY(user_id) REFERENCES user(_id) ");
            }
        }
        return result.toString();
    }

    /**
     * Class.getInterfaces returns only the interfaces named on the class itself, in declaration
     * order, so markers inherited through another interface add nothing; the DescribedUrlColumns
     * branch adds its own columns, not ExtendedSyncedTable's. Example: ("comment", CommentTable)
     * returns "CREATE TABLE IF NOT EXISTS comment (_id INTEGER PRIMARY KEY AUTOINCREMENT,issue_id
     * LONG,jira_id INTEGER, ".
     */
    public static String createTableSql(String tbl, Class clazz) {
        Class<?>[] interfaces = clazz.getInterfaces();
        // _id is always emitted first, so BaseColumns needs no branch.
        StringBuilder result = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tbl).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,");
        for (Class<?> iface : interfaces) {
            if (iface.equals(JiraIdColumns.class)) {
                result.append("jira_id").append(" INTEGER, ");
            } else if (iface.equals(SyncedTable.class)) {
                result.append("jira_id").append(" INTEGER, ");
                result.append("name").append(" TEXT, ");
            } else if (iface.equals(ExtendedSyncedTable.class)) {
                result.append("jira_id").append(" INTEGER, ");
                result.append("name").append(" TEXT, ");
                result.append("url").append(" TEXT, ");
            } else if (iface.equals(OrderedTable.class)) {
                result.append("server_order").append(" INTEGER, ");
            } else if (iface.equals(DescribedUrlColumns.class)) {
                result.append("jira_id").append(" INTEGER, ");
                result.append("name").append(" TEXT, ");
                result.append("url").append(" TEXT, ");
                result.append("description").append(" TEXT, ");
            } else if (iface.equals(NamedTable.class)) {
                // NamedTable adds the download-tracking columns, not a name column.
                result.append("downloaded").append(" SHORT DEFAULT 0, ");
                result.append("download_id").append(" LONG, ");
                result.append("file_url").append(" TEXT, ");
                result.append("local_file").append(" TEXT, ");
            } else if (iface.equals(DescribedTable.class)) {
                result.append("star").append(" SHORT DEFAULT 0, ");
                result.append("starred_ts").append(" LONG DEFAULT 0,");
            } else if (iface.equals(HiddenColumns.class)) {
                result.append("hidden").append(" SHORT DEFAULT 0, ");
                result.append("hidden_ts").append(" LONG DEFAULT 0,");
            } else if (iface.equals(AppDefaultColumns.class)) {
                result.append("app_default").append(" SHORT DEFAULT 0, ");
            } else if (iface.equals(ProviderContract.class)) {
                result.append("last_refresh").append(" LONG DEFAULT 0,");
            } else if (iface.equals(IdentifiedTable.class)) {
                result.append("account_id").append(" LONG,");
            } else if (iface.equals(LastRefreshActivityColumns.class)) {
                result.append("last_refresh_activity").append(" LONG DEFAULT 0,");
            } else if (iface.equals(ProjectScopedTable.class)) {
                result.append("project_id").append(" LONG,");
            } else if (iface.equals(LinkTable.class)) {
                result.append("issue_id").append(" LONG,");
            } else if (iface.equals(WatchableTable.class)) {
                result.append("user_id").append(" LONG,");
            }
        }
        return result.toString();
    }

    /**
     * Wraps an id as the single argument for a one-placeholder selection such as "account_id=?";
     * for example, 42 becomes {"42"}.
     */
    public static String[] idArgs(long id) {
        return new String[] { String.valueOf(id) };
    }

    public static String[] twoIdArgs(long id, long id2) {
        return new String[] { String.valueOf(id), String.valueOf(id2) };
    }

    /**
     * Uses the URI's last path segment; ContentUris.parseId throws NumberFormatException when that
     * segment is not a number.
     */
    public static String[] idArgsFromUri(Uri uri) {
        return idArgs(ContentUris.parseId(uri));
    }

    /**
     * Example: ("issue", 2, "key", "project_id") gives "CREATE INDEX IF NOT EXISTS idx_issue_2 ON
     * issue (key, project_id);"; an index of 0 or less drops the suffix and gives idx_issue.
     */
    public static String createIndexSql(String tbl, int i, String... columns) {
        StringBuilder result = new StringBuilder("CREATE INDEX IF NOT EXISTS idx_");
        appendIndexName(result, tbl, i);
        result.append(" ON ").append(tbl).append(" (");
        for (String column: columns) {
            result.append(column).append(", ");
        }
        // Removes the trailing ", " after the last column, which assumes at least one column was
        // passed.
        result.delete(result.length() - 2, result.length());
        result.append(");");
        return result.toString();
    }

    private static void appendIndexName(StringBuilder result, String tbl, int i) {
        result.append(tbl);
        if (i > 0) result.append("_").append(i);
    }
}
