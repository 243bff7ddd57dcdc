/*
 * Defines the SQLite schema of jira.db and applies it through SQLiteOpenHelper: tables for
 * accounts, projects, issues and their related records, join views over them, delete triggers that
 * cascade, and indexes. Each table and view is a static SQL string, built partly from SqlUtils
 * fragments and from ProviderView and IssueField names. onCreate runs these in the order tables,
 * views, triggers, indexes. onUpgrade takes a schema 1 or 2 database up to 3 by running only the
 * missing steps. Tables are created with direct execSQL calls, so an error there aborts creation;
 * the other statements go through executeSql, which logs a failure and moves on.
 */
package eu.torveren.client4jira.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import eu.torveren.client4jira.lib.JiraLog;

/**
 * Holds no instance state beyond what SQLiteOpenHelper keeps. All schema text lives in static
 * final strings that are assembled once, when the class is loaded.
 */
public class JiraDbHelper extends SQLiteOpenHelper {

    /**
     * SqlUtils.createTableSql supplies the statement head and the shared columns: the views and
     * indexes below use _id, account_id, jira_id, name and similar columns that no explicit list
     * here declares. Each string then appends its own columns. SQLite gives the LONG and SHORT
     * type names NUMERIC affinity, so flags stored as 0/1 and epoch longs are kept as integers.
     */
    private static final String ACCOUNT_TABLE_SQL = SqlUtils.createTableSql("account", AccountTable.class) +
            "username TEXT, " +
            "password TEXT, " +
            "user_id LONG, " +
            "name TEXT, " +
            "partner_name TEXT, " +
            "base_url TEXT, " +
            "api_version INTEGER, " +
            "server_version TEXT, " +
            "ssl SHORT DEFAULT 0, " +
            "url TEXT);";

    /**
     * Users are stored per account; the explicit columns end with a trailing comma, and
     * getForeignKeyClauses fills the space before the closing parenthesis.
     */
    private static final String USER_TABLE_SQL = SqlUtils.createTableSql("user", UserTable.class) +
            "active SHORT DEFAULT 0, " +
            "avatar TEXT, " +
            "avatar_url TEXT, " +
            "display_name TEXT, " +
            "email TEXT, " +
            "name TEXT, " +
            "time_zone TEXT, " +
            "url TEXT, " +
            SqlUtils.getForeignKeyClauses(UserTable.class) +
            ");";

    /**
     * Activity stream rows outlive their issue: tr_issue only sets issue_id to null here.
     * tr_project deletes them by project_id.
     */
    private static final String ACTIVITY_STREAM_TABLE_SQL = SqlUtils.createTableSql("activity_stream_entry", ActivityStreamEntryTable.class) +
            "title TEXT, " +
            "updated LONG, " +
            "published LONG, " +
            "summary TEXT, " +
            "content TEXT, " +
            "key TEXT, " +
            "link TEXT, " +
            "user TEXT, " +
            SqlUtils.getForeignKeyClauses(ActivityStreamEntryTable.class) +
            ");";

    /**
     * Issue-watcher link rows have no columns of their own beyond those from createTableSql.
     * ISSUE_WATCHERS_VIEW_SQL reads user_id and issue_id from this table.
     */
    private static final String LINK_ISSUE_WATCHER_TABLE_SQL = SqlUtils.createTableSql("link_issue_watcher", LinkedIssueWatcherTable.class) +
            SqlUtils.getForeignKeyClauses(LinkedIssueWatcherTable.class) +
            ");";

    /**
     * Worklog rows feed both TIME_SHEET_VIEW_SQL and ISSUE_WORKLOG_VIEW_SQL. time_spent keeps the
     * text form and time_spent_secs the numeric one, which defaults to 0 when not given.
     */
    private static final String WORKLOG_TABLE_SQL = SqlUtils.createTableSql("worklog", WorklogTable.class) +
            "created LONG, " +
            "updated LONG, " +
            "started LONG, " +
            "stopped LONG, " +
            "comment TEXT, " +
            "time_spent TEXT, " +
            "time_spent_secs LONG DEFAULT 0, " +
            SqlUtils.getForeignKeyClauses(WorklogTable.class) +
            ");";

    /**
     * Field-change history per issue. This table is the first step of the version 1 upgrade and is
     * cleared by tr_issue.
     */
    private static final String HISTORY_TABLE_SQL = SqlUtils.createTableSql("history", HistoryTable.class) +
            "created LONG, " +
            "user TEXT, " +
            "field TEXT, " +
            "value_from TEXT, " +
            "value_to TEXT, " + SqlUtils.getForeignKeyClauses(HistoryTable.class) +
            ");";

    /**
     * Deleting a project row fires tr_project, which removes its issues, filters, components,
     * versions and project link rows first.
     */
    private static final String PROJECT_TABLE_SQL = SqlUtils.createTableSql("project", ProjectTable.class) +
            "enabled SHORT DEFAULT 0, " +
            "key TEXT, " +
            "lead TEXT, " +
            "lead_id INTEGER, " +
            SqlUtils.getForeignKeyClauses(ProjectTable.class) +
            ");";

    private static final String COMPONENT_TABLE_SQL = SqlUtils.createTableSql("component", ComponentTable.class) +
            "asignee_type_valid SHORT DEFAULT 0, " +
            "issue_count INTEGER DEFAULT 0, " +
            "my_component SHORT DEFAULT 0, " +
            "leader TEXT, " +
            SqlUtils.getForeignKeyClauses(ComponentTable.class) +
            ");";

    /**
     * A filter may belong to an account, a project or neither; the three filter views differ in
     * which of these joins they require. local is the only column here that defaults to 1.
     */
    private static final String FILTER_TABLE_SQL = SqlUtils.createTableSql("filter", FilterTable.class) +
            "favorite SHORT DEFAULT 0, " +
            "jql TEXT, " +
            "order_by TEXT, " +
            "local SHORT DEFAULT 1, " +
            "notification SHORT DEFAULT 0, " +
            "notification_sound TEXT, " +
            "notification_params INTEGER DEFAULT 0, " +
            "notification_id SHORT DEFAULT 0, " +
            SqlUtils.getForeignKeyClauses(FilterTable.class) +
            ");";

    /**
     * The release_date and user_release_date entries end in a comma without a space; SQLite
     * accepts this because whitespace between column definitions is optional.
     */
    private static final String VERSION_TABLE_SQL = SqlUtils.createTableSql("version", VersionTable.class) +
            "archived SHORT DEFAULT 0, " +
            "overdue SHORT DEFAULT 0, " +
            "released SHORT DEFAULT 0, " +
            "release_date LONG," +
            "user_release_date LONG," +
            "issues_fixed INTEGER DEFAULT 0, " +
            "issues_affected INTEGER DEFAULT 0, " +
            "last_update LONG DEFAULT 0, " +
            SqlUtils.getForeignKeyClauses(VersionTable.class) +
            ");";

    /**
     * Besides the SqlUtils clauses, the issue row points to six lookup rows and to its parent
     * issue. The extra FOREIGN KEY clauses start with a comma because they follow the SqlUtils
     * fragment directly. parent_id references this same table, and tr_issue nulls it in children
     * when a parent is deleted. The track_paused_time column is also added by the version 2
     * upgrade.
     */
    private static final String ISSUE_TABLE_SQL = SqlUtils.createTableSql("issue", IssueTable.class) +
            "assignee_id LONG, " +
            "created LONG, " +
            "environment TEXT, " +
            "key TEXT, " +
            "reporter_id LONG, " +
            "resolution_date LONG, " +
            "updated LONG, " +
            "due_date LONG, " +
            "issue_type_id LONG, " +
            "priority_id LONG, " +
            "resolution_id LONG, " +
            "status_id LONG, " +
            "votes SHORT DEFAULT 0, " +
            "time_spent TEXT, " +
            "remaining_estimate TEXT, " +
            "watching SHORT DEFAULT 0, " +
            "viewed LONG DEFAULT 0, " +
            "hot_time LONG DEFAULT 0, " +
            "parent_id LONG, " +
            "track_time LONG DEFAULT 0, " +
            "track_paused_time LONG DEFAULT 0, " +
            "track_notif_id INT DEFAULT 0, " +
            "description_is_html SHORT DEFAULT 0, " +
            SqlUtils.getForeignKeyClauses(IssueTable.class) +
            ", FOREIGN KEY(issue_type_id) REFERENCES issue_type(_id)" +
            ", FOREIGN KEY(parent_id) REFERENCES issue(_id)" +
            ", FOREIGN KEY(reporter_id) REFERENCES user(_id)" +
            ", FOREIGN KEY(assignee_id) REFERENCES user(_id)" +
            ", FOREIGN KEY(priority_id) REFERENCES priority(_id)" +
            ", FOREIGN KEY(resolution_id) REFERENCES resolution(_id)" +
            ", FOREIGN KEY(status_id) REFERENCES status(_id)" +
            " );";

    /**
     * subtask is exposed through the issue view as the ISSUE_TYPE_SUBTASK column of each issue.
     */
    private static final String ISSUE_TYPE_TABLE_SQL = SqlUtils.createTableSql("issue_type", IssueTypeTable.class) +
            "subtask SHORT DEFAULT 0, " +
            SqlUtils.getForeignKeyClauses(IssueTypeTable.class) +
            ");";


    /**
     * This table links projects to the issue types allowed in them; PROJECT_ISSUE_TYPE_VIEW_SQL
     * resolves issue_type_id to the full issue_type row, and tr_issue_type removes these links
     * before an issue type is deleted.
     */
    private static final String PROJECT_ISSUE_TYPE_TABLE_SQL = SqlUtils.createTableSql("project_issue_type", ProjectIssueTypeTable.class) +
            "issue_type_id LONG, " +
            SqlUtils.getForeignKeyClauses(ProjectIssueTypeTable.class) +
            ", FOREIGN KEY(issue_type_id) REFERENCES issue_type(_id)" +
            " );";

    /**
     * This table links projects to their statuses, with per-status track_start and track_stop
     * flags. tr_status removes these rows before a status row is deleted.
     */
    private static final String PROJECT_STATUS_TABLE_SQL = SqlUtils.createTableSql("project_status", ProjectStatusTable.class) +
            "status_id LONG, " +
            "track_start SHORT DEFAULT 0, " +
            "track_stop SHORT DEFAULT 0, " +
            SqlUtils.getForeignKeyClauses(ProjectStatusTable.class) +
            ", FOREIGN KEY(status_id) REFERENCES status(_id)" +
            " );";

    /**
     * Priority, resolution and status have only name, local_file and server_order in the issue
     * view. Those columns come from the SqlUtils fragment; priority adds status_color.
     */
    private static final String PRIORITY_TABLE_SQL = SqlUtils.createTableSql("priority", PriorityTable.class) +
            "status_color TEXT," +
            SqlUtils.getForeignKeyClauses(PriorityTable.class) +
            ");";

    private static final String RESOLUTION_TABLE_SQL = SqlUtils.createTableSql("resolution", ResolutionTable.class) +
            SqlUtils.getForeignKeyClauses(ResolutionTable.class) +
            ");";

    private static final String STATUS_TABLE_SQL = SqlUtils.createTableSql("status", StatusTable.class) +
            SqlUtils.getForeignKeyClauses(StatusTable.class) +
            ");";

    /**
     * queued marks comments that ISSUE_COMMENTS_QUEUE_VIEW_SQL lists; is_html is a 0/1 flag
     * defaulting to 0.
     */
    private static final String COMMENT_TABLE_SQL = SqlUtils.createTableSql("comment", CommentTable.class) +
            "author TEXT, " +
            "author_username TEXT, " +
            "body TEXT, " +
            "created LONG, " +
            "updated LONG, " +
            "update_author TEXT, " +
            "update_username TEXT, " +
            "queued SHORT DEFAULT 0, " +
            "is_html SHORT DEFAULT 0, " +
            SqlUtils.getForeignKeyClauses(CommentTable.class) +
            ");";

    /**
     * assigned defaults to 0 and is exposed, with project_id, by
     * ASSIGNABLE_USERS_BY_PROJECT_VIEW_SQL.
     */
    private static final String ASSIGNABLE_USER_TABLE_SQL = SqlUtils.createTableSql("assignable_user", AssignableUserTable.class) +
            "assigned LONG DEFAULT 0, " +
            SqlUtils.getForeignKeyClauses(AssignableUserTable.class) +
            ");";

    /**
     * Custom field definitions are per account and are deleted by tr_account. Their values per
     * issue live in issue_custom_field.
     */
    private static final String CUSTOM_FIELD_TABLE_SQL = SqlUtils.createTableSql("custom_field", CustomFieldTable.class) +
            "custom TEXT, " +
            "custom_id TEXT, " +
            "is_custom SHORT DEFAULT 0, " +
            "items TEXT, " +
            "system TEXT, " +
            "type TEXT, " + SqlUtils.getForeignKeyClauses(CustomFieldTable.class) +
            ");";

    /**
     * The FOREIGN KEY to custom_field comes before the SqlUtils clauses here, so the fragment
     * closes the constraint list. ISSUE_CUSTOM_FIELDS_VIEW_SQL joins the two tables on field_id.
     */
    private static final String ISSUE_CUSTOM_FIELD_TABLE_SQL = SqlUtils.createTableSql("issue_custom_field", IssueCustomFieldTable.class) +
            "field_id LONG, " +
            "json TEXT, " +
            "displayValue TEXT, " +
            "value TEXT, " +
            "FOREIGN KEY(field_id) REFERENCES custom_field(_id), " +
            SqlUtils.getForeignKeyClauses(IssueCustomFieldTable.class) +
            ");";

    /**
     * This table is built from LabelContract rather than a *Table class, unlike the others; both
     * SqlUtils calls must be given the same class so that the head and the foreign keys match.
     */
    private static final String LABEL_TABLE_SQL = SqlUtils.createTableSql("label", LabelContract.class) +
            "name TEXT, " +
            SqlUtils.getForeignKeyClauses(LabelContract.class) +
            ");";

    private static final String LINK_ISSUE_TYPE_TABLE_SQL = SqlUtils.createTableSql("link_issue_type", LinkIssueTypeTable.class) +
            "inward STRING, " +
            "outward STRING, " +
            SqlUtils.getForeignKeyClauses(LinkIssueTypeTable.class) +
            ");";

    /**
     * A link row stores key, summary and label for both ends as text, so it can be shown even when
     * the linked issue is not stored locally. tr_issue deletes rows that match on either end.
     */
    private static final String LINKED_ISSUES_TABLE_SQL = SqlUtils.createTableSql("linked_issues", LinkedIssuesTable.class) +
            "inward_issue LONG, " +
            "inward_key TEXT, " +
            "inward_summary TEXT, " +
            "inward_label TEXT, " +
            "outward_issue LONG, " +
            "outward_key TEXT, " +
            "outward_summary TEXT, " +
            "outward_label TEXT, " +
            SqlUtils.getForeignKeyClauses(LinkedIssuesTable.class) +
            ", FOREIGN KEY(inward_issue) REFERENCES issue(_id)" +
            ", FOREIGN KEY(outward_issue) REFERENCES issue(_id)" +
            " );";

    /**
     * The column list ends here with no getForeignKeyClauses call, so this table carries only the
     * createTableSql columns plus hash, comment and updated.
     */
    private static final String COMMENT_TEMPLATE_TABLE_SQL = SqlUtils.createTableSql("comment_template", CommentTemplateTable.class) +
            "hash TEXT, " +
            "comment TEXT, " +
            "updated LONG DEFAULT 0" +
            ");";

    private static final String ATTACHMENT_TABLE_SQL = SqlUtils.createTableSql("attachment", AttachmentTable.class) +
            "thumbnail TEXT, " +
            "created LONG, " +
            "filename TEXT, " +
            "mime_type TEXT, " +
            "size INTEGER, " +
            "url TEXT, " +
            SqlUtils.getForeignKeyClauses(AttachmentTable.class) +
            ");";

    /**
     * Every issue appears exactly once: each join is a LEFT OUTER JOIN on a single id, so an issue
     * whose resolution_id is NULL, for example, still shows up with null resolution columns
     * instead of dropping out. user is joined twice under two aliases, once for the assignee and
     * once for the reporter. Lookup columns are renamed to IssueField lower names, which is how
     * callers read them.
     */
    private static final String ISSUE_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE.getViewName() + " " +
            "AS SELECT " +
            "issue.*, " +
            "issue_type.name " + IssueField.ISSUE_TYPE.toLowerName() + ", " +
            "issue_type.local_file " + IssueField.ISSUE_TYPE_ICON.toLowerName() + ", " +
            "issue_type.subtask " + IssueField.ISSUE_TYPE_SUBTASK.toLowerName() + ", " +
            "priority.name " + IssueField.PRIORITY.toLowerName() + ", " +
            "priority.local_file " + IssueField.PRIORITY_ICON.toLowerName() + ", " +
            "priority.server_order " + IssueField.PRIORITY_ORDER.toLowerName() + ", " +
            "resolution.name " + IssueField.RESOLUTION.toLowerName() + ", " +
            "resolution.local_file " + IssueField.RESOLUTION_ICON.toLowerName() + ", " +
            "resolution.server_order " + IssueField.RESOLUTION_ORDER.toLowerName() + ", " +
            "status.name " + IssueField.STATUS.toLowerName() + ", " +
            "status.local_file " + IssueField.STATUS_ICON.toLowerName() + ", " +
            "status.server_order " + IssueField.STATUS_ORDER.toLowerName() + ", " +
            "ASSIGNEE_TABLE.display_name " + IssueField.ASSIGNEE.toLowerName() + ", " +
            "ASSIGNEE_TABLE.name " + IssueField.ASSIGNEE_NAME.toLowerName() + ", " +
            "REPORTER_TABLE.display_name " + IssueField.REPORTER.toLowerName() + ", " +
            "REPORTER_TABLE.name " + IssueField.REPORTER_NAME.toLowerName() +
            " FROM " +
            "issue" +
            " LEFT OUTER JOIN resolution ON issue.resolution_id=resolution._id" +
            " LEFT OUTER JOIN user AS ASSIGNEE_TABLE ON issue.assignee_id=ASSIGNEE_TABLE._id" +
            " LEFT OUTER JOIN user AS REPORTER_TABLE ON issue.reporter_id=REPORTER_TABLE._id" +
            " LEFT OUTER JOIN priority ON issue.priority_id=priority._id" +
            " LEFT OUTER JOIN status ON issue.status_id=status._id" +
            " LEFT OUTER JOIN issue_type ON issue.issue_type_id=issue_type._id" +
            ";";

    /**
     * Uses implicit inner joins, so a worklog appears only when jira_id is above 0 and both its
     * issue and its user exist locally. user.name is renamed to the USERNAME field, so it does not
     * clash with issue.name.
     */
    private static final String TIME_SHEET_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.TIME_SHEET.getViewName() + " " +
            "AS SELECT " +
            "issue.key, " +
            "issue.name, " +
            "issue.account_id, " +
            "issue.project_id, " +
            "issue.assignee_id, " +
            "worklog.*, " +
            "user.display_name, " +
            "user.name " + IssueField.USERNAME.toLowerName() +

            " FROM " +
            "issue, " +
            "worklog, " +
            "user WHERE " +
            "worklog.jira_id>0" +
            " AND worklog.issue_id=issue._id" +
            " AND worklog.user_id=user._id" +

            ";";



    /**
     * The issue table is joined twice, once per side, to get each linked issue's status. The
     * STATUS columns describe the outward issue and STATUS_INWARD the inward one, and both are
     * null when that issue is not stored.
     */
    private static final String ISSUE_LINKED_ISSUES_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_LINKED_ISSUES.getViewName() + " " +
            "AS SELECT " +
            "linked_issues.*, " +
            "STATUS_OUT.name " + IssueField.STATUS.toLowerName() + ", " +
            "STATUS_OUT.local_file " + IssueField.STATUS_ICON.toLowerName() + ", " +
            "STATUS_IN.name " + IssueField.STATUS_INWARD.toLowerName() + ", " +
            "STATUS_IN.local_file " + IssueField.STATUS_INWARD_ICON.toLowerName() +

            " FROM " +
            "linked_issues" +

            " LEFT OUTER JOIN issue ISSUE_OUT ON " +
            "linked_issues.outward_issue=" +
            "ISSUE_OUT._id" +
            " LEFT OUTER JOIN status STATUS_OUT ON " +
            "STATUS_OUT._id=" +
            "ISSUE_OUT.status_id" +

            " LEFT OUTER JOIN issue ISSUE_IN ON " +
            "linked_issues.inward_issue=" +
            "ISSUE_IN._id" +
            " LEFT OUTER JOIN status STATUS_IN ON " +
            "STATUS_IN._id=" +
            "ISSUE_IN.status_id" +

            ";";



    /**
     * _id here is the account id; the project and issue ids are renamed to PROJECT_ID and ISSUE_ID
     * so the three do not clash. Only issues whose project and account both exist are listed.
     */
    private static final String ACCOUNT_PROJECT_ISSUE_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ACCOUNT_PROJECT_ISSUE.getViewName() + " " +
            "AS SELECT " +
            "account._id, " +
            "account.username, " +
            "account.password, " +
            "project._id " + IssueField.PROJECT_ID.toLowerName() + ", " +
            "project.name, " +
            "issue._id " + IssueField.ISSUE_ID.toLowerName() + ", " +
            "issue.key" +
            " FROM " +
            "account, " +
            "project, " +
            "issue WHERE " +
            "account._id=project.account_id" +
            " AND project._id=issue.project_id" +

            ";";

    /**
     * Inner join, so an account with no projects yields no rows; _id is again the account id.
     */
    private static final String ACCOUNT_PROJECT_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ACCOUNT_PROJECT.getViewName() + " " +
            "AS SELECT " +
            "account._id, " +
            "account.name, " +
            "project._id " + IssueField.PROJECT_ID.toLowerName() + ", " +
            "project.name " + IssueField.PROJECT_NAME.toLowerName() + ", " +
            "project.key" +
            " FROM " +
            "account, " +
            "project WHERE " +
            "account._id=project.account_id" +

            ";";

    /**
     * Lists only filters whose account_id matches an account, and adds that account's name.
     */
    private static final String SERVER_FILTERS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.SERVER_FILTERS.getViewName() + " " +
            "AS SELECT " +
            "filter.*, " +
            "account.name " + IssueField.ACCOUNT_NAME.toLowerName() +
            " FROM " +
            "filter, " +
            "account WHERE " +
            "filter.account_id=account._id" +

            ";";

    /**
     * The account table is joined only to require that the project's account exists; filters
     * without a project are excluded, unlike in FILTERS_VIEW_SQL.
     */
    private static final String PROJECT_FILTERS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.PROJECT_FILTERS.getViewName() + " " +
            "AS SELECT " +
            "filter.*, " +
            "project._id " + IssueField.PROJECT_ID.toLowerName() + ", " +
            "project.name " + IssueField.PROJECT_NAME.toLowerName() + ", " +
            "project.key" +
            " FROM " +
            "filter, " +
            "account, " +
            "project WHERE " +
            "filter.project_id=project._id" +
            " AND project.account_id=account._id" +

            ";";

    /**
     * The LEFT OUTER JOIN keeps filters with no project, with their project columns null.
     */
    private static final String FILTERS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.FILTERS.getViewName() + " " +
            "AS SELECT " +
            "filter.*, " +
            "project._id " + IssueField.PROJECT_ID.toLowerName() + ", " +
            "project.name " + IssueField.PROJECT_NAME.toLowerName() + ", " +
            "project.key" +
            " FROM " +
            "filter" +
            " LEFT OUTER JOIN project ON filter.project_id=project._id" +

            ";";

    /**
     * Selects from the issue view, not the table, and yields one row per comment. An issue with
     * three comments therefore appears three times, each row with a different comment_created.
     */
    private static final String HOT_COMMENTS_ISSUES_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.HOT_COMMENTS_ISSUES.getViewName() + " AS SELECT " +
            ProviderView.ISSUE.getViewName() + ".*, comment.created AS comment_created FROM " +
            ProviderView.ISSUE.getViewName() + ", comment WHERE " +
            ProviderView.ISSUE.getViewName() + "._id=comment.issue_id" +
            ";";

    private static final String ASSIGNABLE_USERS_BY_PROJECT_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ASSIGNABLE_USERS_BY_PROJECT.getViewName() + " " +
            "AS SELECT " +
            "assignable_user.project_id, " +
            "assignable_user.assigned, " +
            "user.*" +
            " FROM assignable_user, user" +
            " WHERE assignable_user.user_id=user._id" +
            ";";

    private static final String PROJECT_ISSUE_TYPE_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.PROJECT_ISSUE_TYPE.getViewName() + " " +
            "AS SELECT " +
            "project_issue_type.project_id, " +
            "issue_type.*" +
            " FROM project_issue_type, issue_type" +
            " WHERE project_issue_type.issue_type_id=issue_type._id" +
            ";";

    private static final String PROJECT_STATUS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.PROJECT_STATUS.getViewName() + " " +
            "AS SELECT " +
            "project_status.project_id, " +
            "status.*" +
            " FROM project_status, status" +
            " WHERE project_status.status_id=status._id" +
            ";";




    /**
     * Pairs each filter link with the full issue view row. position_in_filter from the link table
     * comes along, so callers can order a filter's issues.
     */
    private static final String FILTERED_ISSUES_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.FILTERED_ISSUES.getViewName() + " " +
            "AS SELECT " +
            "link_filter_issue.*, " +
            ProviderView.ISSUE.getViewName() + ".* " +
            " FROM link_filter_issue, " + ProviderView.ISSUE.getViewName() +
            " WHERE link_filter_issue.issue_id=" + ProviderView.ISSUE.getViewName() + "._id" +
            ";";

    /**
     * Both tables are selected with *, so columns such as _id that both tables share appear twice
     * in each row.
     */
    private static final String ISSUE_CUSTOM_FIELDS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_CUSTOM_FIELDS.getViewName() + " " +
            "AS SELECT " +
            "issue_custom_field.*, " +
            "custom_field.* " +
            " FROM issue_custom_field, custom_field" +
            " WHERE issue_custom_field.field_id=custom_field._id" +
            ";";

    private static final String ISSUE_ATTACHMENTS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_ATTACHMENTS.getViewName() + " " +
            "AS SELECT " +
            "attachment.*, " +
            "user.display_name" +
            " FROM attachment, user" +
            " WHERE attachment.user_id=user._id" +
            ";";

    /**
     * Each row pairs a watcher's user id and display name with the issue it watches. issue_id is
     * unqualified and is taken from link_issue_watcher.
     */
    private static final String ISSUE_WATCHERS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_WATCHERS.getViewName() + " " +
            "AS SELECT " +
            "user._id, " +
            "user.display_name, " +
            "issue_id" +
            " FROM link_issue_watcher, user" +
            " WHERE link_issue_watcher.user_id=user._id" +
            ";";

    /**
     * Unlike TIME_SHEET_VIEW_SQL, this keeps every worklog, whatever its jira_id and even when its
     * user or issue is missing.
     */
    private static final String ISSUE_WORKLOG_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_WORKLOG.getViewName() + " " +
            "AS SELECT " +
            "worklog.*, " +
            "user.display_name, " +
            "issue.key, " +
            "issue.name, " +
            "issue.account_id, " +
            "issue.project_id, " +
            "issue.assignee_id" +
            " FROM worklog" +
            " LEFT OUTER JOIN user ON worklog.user_id=user._id" +
            " LEFT OUTER JOIN issue ON worklog.issue_id=issue._id" +
            ";";




    /**
     * The component, version and label views below come in pairs over the same link table: one
     * maps a component or version to its issue view rows, the other maps an issue to the
     * component, version or label rows.
     */
    private static final String COMPONENT_ISSUES_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.COMPONENT_ISSUES.getViewName() + " " +
            "AS SELECT " +
            "link_issue_component.component_id, " +
            ProviderView.ISSUE.getViewName() + ".* " +
            " FROM link_issue_component, " + ProviderView.ISSUE.getViewName() +
            " WHERE link_issue_component.issue_id=" + ProviderView.ISSUE.getViewName() + "._id" +
            ";";

    private static final String ISSUE_COMPONENTS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_COMPONENTS.getViewName() + " " +
            "AS SELECT " +
            "link_issue_component.issue_id, " +
            "component.* " +
            " FROM link_issue_component, component" +
            " WHERE link_issue_component.component_id=component._id" +
            ";";

    private static final String AFFECTS_VERSION_ISSUES_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.AFFECTS_VERSION_ISSUES.getViewName() + " " +
            "AS SELECT " +
            "link_issue_affects_version.version_id, " +
            ProviderView.ISSUE.getViewName() + ".* " +
            " FROM link_issue_affects_version, " + ProviderView.ISSUE.getViewName() +
            " WHERE link_issue_affects_version.issue_id=" + ProviderView.ISSUE.getViewName() + "._id" +
            ";";

    private static final String ISSUE_AFFECTS_VERSIONS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_AFFECTS_VERSIONS.getViewName() + " " +
            "AS SELECT " +
            "link_issue_affects_version.issue_id, " +
            "version.* " +
            " FROM link_issue_affects_version, version" +
            " WHERE link_issue_affects_version.version_id=version._id" +
            ";";

    private static final String FIX_VERSION_ISSUES_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.FIX_VERSION_ISSUES.getViewName() + " " +
            "AS SELECT " +
            "link_issue_fix_version.version_id, " +
            ProviderView.ISSUE.getViewName() + ".* " +
            " FROM link_issue_fix_version, " + ProviderView.ISSUE.getViewName() +
            " WHERE link_issue_fix_version.issue_id=" + ProviderView.ISSUE.getViewName() + "._id" +
            ";";

    private static final String ISSUE_LABELS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_LABELS.getViewName() + " " +
            "AS SELECT " +
            "link_issue_label.issue_id, " +
            "label.* " +
            " FROM link_issue_label, label" +
            " WHERE link_issue_label.label_id=label._id" +
            ";";

    private static final String ISSUE_FIX_VERSIONS_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_FIX_VERSIONS.getViewName() + " " +
            "AS SELECT " +
            "link_issue_fix_version.issue_id, " +
            "version.* " +
            " FROM link_issue_fix_version, version" +
            " WHERE link_issue_fix_version.version_id=version._id" +
            ";";


    /**
     * Lists comments with queued = 1, together with the name and key of their issue, sorted by
     * created.
     */
    private static final String ISSUE_COMMENTS_QUEUE_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.ISSUE_COMMENTS_QUEUE.getViewName() + " " +
            "AS SELECT " +
            "name, " +
            "key, " +
            "comment.*" +
            " FROM comment, issue" +
            " WHERE queued = 1" +
            " AND comment.issue_id=issue._id" +
            " ORDER BY created" +
            ";";

    /**
     * Selects top-level issues that no filter lists, that have no child issues and that no link
     * row names on either side. These are the rows not held in place by any other table.
     */
    private static final String HOUSEKEEPING_ISSUES_VIEW_SQL = "CREATE VIEW IF NOT EXISTS " + ProviderView.HOUSEKEEPING_ISSUES.getViewName() + " " +
            "AS SELECT " +
            "_id, " +
            "star" +
            " FROM issue" +
            " WHERE parent_id IS NULL AND " +
            "_id NOT IN (SELECT issue_id FROM link_filter_issue) AND " +
            "_id NOT IN (SELECT parent_id FROM issue WHERE parent_id IS NOT NULL) AND " +
            "_id NOT IN (SELECT inward_issue FROM linked_issues WHERE inward_issue IS NOT NULL) AND " +
            "_id NOT IN (SELECT outward_issue FROM linked_issues WHERE outward_issue IS NOT NULL)" +
            ";";


    /**
     * Runs every CREATE TABLE directly through db.execSQL, so any failure throws out of onCreate
     * and SQLiteOpenHelper does not record the new version. The order puts account, user and
     * lookup tables before issue, and issue before tables that point to it.
     */
    private void createTables(SQLiteDatabase db) {
        db.execSQL(ACCOUNT_TABLE_SQL);
        db.execSQL(USER_TABLE_SQL);
        db.execSQL(PROJECT_TABLE_SQL);
        db.execSQL(VERSION_TABLE_SQL);
        db.execSQL(COMPONENT_TABLE_SQL);
        db.execSQL(ISSUE_TYPE_TABLE_SQL);
        db.execSQL(PRIORITY_TABLE_SQL);
        db.execSQL(RESOLUTION_TABLE_SQL);
        db.execSQL(STATUS_TABLE_SQL);
        db.execSQL(ISSUE_TABLE_SQL);
        db.execSQL(FILTER_TABLE_SQL);
        db.execSQL(COMMENT_TABLE_SQL);
        db.execSQL(LABEL_TABLE_SQL);
        db.execSQL(LINK_ISSUE_TYPE_TABLE_SQL);

        // The link tables are inline because each is a plain pair of ids. position_in_filter keeps
        // an issue's position within a filter and defaults to 0. tr_filter and tr_issue delete
        // rows from this table.
        db.execSQL("CREATE TABLE link_filter_issue (filter_id LONG, issue_id LONG, position_in_filter INTEGER DEFAULT 0, " +
                "FOREIGN KEY(issue_id) REFERENCES issue(_id), FOREIGN KEY(filter_id) REFERENCES filter(_id));");

        // The component, version and label link tables each hold one row per pairing and have no
        // _id column.
        db.execSQL("CREATE TABLE link_issue_component (component_id LONG, issue_id LONG, " +
                "FOREIGN KEY(issue_id) REFERENCES issue(_id), FOREIGN KEY(component_id) REFERENCES component(_id));");
        db.execSQL("CREATE TABLE link_issue_affects_version (version_id LONG, issue_id LONG, " +
                "FOREIGN KEY(issue_id) REFERENCES issue(_id), FOREIGN KEY(version_id) REFERENCES version(_id));");
        db.execSQL("CREATE TABLE link_issue_fix_version (version_id LONG, issue_id LONG, " +
                "FOREIGN KEY(issue_id) REFERENCES issue(_id), FOREIGN KEY(version_id) REFERENCES version(_id));");
        db.execSQL("CREATE TABLE link_issue_label (label_id LONG, issue_id LONG, " +
                "FOREIGN KEY(issue_id) REFERENCES issue(_id), FOREIGN KEY(label_id) REFERENCES label(_id));");

        db.execSQL(LINK_ISSUE_WATCHER_TABLE_SQL);

        db.execSQL(LINKED_ISSUES_TABLE_SQL);

        db.execSQL(ATTACHMENT_TABLE_SQL);

        db.execSQL(WORKLOG_TABLE_SQL);

        db.execSQL(ASSIGNABLE_USER_TABLE_SQL);

        db.execSQL(CUSTOM_FIELD_TABLE_SQL);

        db.execSQL(ISSUE_CUSTOM_FIELD_TABLE_SQL);

        db.execSQL(PROJECT_ISSUE_TYPE_TABLE_SQL);
        db.execSQL(PROJECT_STATUS_TABLE_SQL);

        db.execSQL(COMMENT_TEMPLATE_TABLE_SQL);

        db.execSQL(HISTORY_TABLE_SQL);
        db.execSQL(ACTIVITY_STREAM_TABLE_SQL);

        // The log call comes only after every statement has succeeded, since a failing execSQL
        // throws first.
        JiraLog.info("CREATED TABLES");
    }

    /**
     * Every view goes through executeSql, so one failing view is logged and skipped while the rest
     * are still created.
     */
    private void createViews(SQLiteDatabase db) {
        // The issue view is created first because the filtered, component, version and hot-comment
        // views select from it by name.
        executeSql(db, ISSUE_VIEW_SQL);

        executeSql(db, ISSUE_CUSTOM_FIELDS_VIEW_SQL);

        executeSql(db, FILTERED_ISSUES_VIEW_SQL);

        executeSql(db, AFFECTS_VERSION_ISSUES_VIEW_SQL);
        executeSql(db, COMPONENT_ISSUES_VIEW_SQL);
        executeSql(db, FIX_VERSION_ISSUES_VIEW_SQL);
        executeSql(db, ISSUE_AFFECTS_VERSIONS_VIEW_SQL);
        executeSql(db, ISSUE_COMMENTS_QUEUE_VIEW_SQL);
        executeSql(db, ISSUE_COMPONENTS_VIEW_SQL);
        executeSql(db, ISSUE_FIX_VERSIONS_VIEW_SQL);
        executeSql(db, ISSUE_LABELS_VIEW_SQL);
        executeSql(db, ISSUE_LINKED_ISSUES_VIEW_SQL);
        executeSql(db, ISSUE_ATTACHMENTS_VIEW_SQL);
        executeSql(db, ISSUE_WATCHERS_VIEW_SQL);
        executeSql(db, ISSUE_WORKLOG_VIEW_SQL);

        executeSql(db, ASSIGNABLE_USERS_BY_PROJECT_VIEW_SQL);
        executeSql(db, PROJECT_ISSUE_TYPE_VIEW_SQL);
        executeSql(db, PROJECT_STATUS_VIEW_SQL);

        executeSql(db, ACCOUNT_PROJECT_ISSUE_VIEW_SQL);
        executeSql(db, HOT_COMMENTS_ISSUES_VIEW_SQL);

        executeSql(db, ACCOUNT_PROJECT_VIEW_SQL);
        executeSql(db, SERVER_FILTERS_VIEW_SQL);
        executeSql(db, PROJECT_FILTERS_VIEW_SQL);

        executeSql(db, HOUSEKEEPING_ISSUES_VIEW_SQL);

        executeSql(db, TIME_SHEET_VIEW_SQL);
        executeSql(db, FILTERS_VIEW_SQL);

        JiraLog.info("CREATED VIEWS");
    }

    /**
     * Triggers keep link and child rows in step with deletes. In SQLite every trigger is
     * row-level, whether or not FOR EACH ROW is written. They chain: deleting an account deletes
     * its projects, which fires tr_project; that deletes issues, which fires tr_issue for each
     * one.
     */
    private void createTriggers(SQLiteDatabase db) {
        // Before a filter row goes, its issue links are removed, so FILTERED_ISSUES_VIEW_SQL shows
        // no issues for an id that no longer exists.
        executeSql(db, "CREATE TRIGGER IF NOT EXISTS tr_filter " +
                "BEFORE DELETE ON filter " +
                "FOR EACH ROW " +
                "BEGIN " +
                "DELETE FROM link_filter_issue" +
                " WHERE filter_id=OLD._id; " +
                "END;");

        // create trigger to ensure foreign keys remain valid
        executeSql(db, "CREATE TRIGGER IF NOT EXISTS tr_issue " +
                "AFTER DELETE ON issue " +
                "BEGIN " +
                "DELETE FROM comment WHERE issue_id=old._id; " +
                "DELETE FROM link_filter_issue WHERE issue_id=old._id; " +
                "DELETE FROM link_issue_affects_version WHERE issue_id=old._id; " +
                "DELETE FROM link_issue_fix_version WHERE issue_id=old._id; " +
                "DELETE FROM link_issue_component WHERE issue_id=old._id; " +
                "DELETE FROM link_issue_label WHERE issue_id=old._id; " +
                "DELETE FROM link_issue_watcher WHERE issue_id=old._id; " +
                "DELETE FROM linked_issues WHERE inward_issue=old._id; " +
                "DELETE FROM linked_issues WHERE outward_issue=old._id; " +
                "DELETE FROM attachment WHERE issue_id=old._id; " +
                "DELETE FROM worklog WHERE issue_id=old._id; " +
                "DELETE FROM issue_custom_field WHERE issue_id=old._id; " +
                "DELETE FROM history WHERE issue_id=old._id; " +
                "UPDATE issue SET parent_id=null WHERE parent_id=old._id; " +
                "UPDATE activity_stream_entry SET issue_id=null WHERE issue_id=old._id; " +
                "END;");

        // Deleting the project's issues here fires tr_issue for each of them, which clears their
        // comments, links, attachments, worklogs and history as well.
        executeSql(db, "CREATE TRIGGER IF NOT EXISTS tr_project " +
                "BEFORE DELETE ON project " +
                "FOR EACH ROW " +
                " BEGIN " +
                "DELETE FROM issue WHERE project_id=OLD._id; " +
                "DELETE FROM activity_stream_entry WHERE project_id=OLD._id; " +
                "DELETE FROM filter WHERE project_id=OLD._id; " +
                "DELETE FROM component WHERE project_id=OLD._id; " +
                "DELETE FROM version WHERE project_id=OLD._id; " +
                "DELETE FROM assignable_user WHERE project_id=OLD._id; " +
                "DELETE FROM project_issue_type WHERE project_id=OLD._id; " +
                "DELETE FROM project_status WHERE project_id=OLD._id; " +
                "END;");

        // Deleting filter rows here fires tr_filter and deleting issue_type rows fires
        // tr_issue_type. Deleting projects first also removes project-level filters through
        // tr_project.
        executeSql(db, "CREATE TRIGGER IF NOT EXISTS tr_account " +
                "AFTER DELETE ON account " +
                "BEGIN " +
                "DELETE FROM project WHERE account_id=old._id; " +
                "DELETE FROM filter WHERE account_id=old._id; " +
                "DELETE FROM issue WHERE account_id=old._id; " +
                "DELETE FROM user WHERE account_id=old._id; " +
                "DELETE FROM issue_type WHERE account_id=old._id; " +
                "DELETE FROM priority WHERE account_id=old._id; " +
                "DELETE FROM resolution WHERE account_id=old._id; " +
                "DELETE FROM custom_field WHERE account_id=old._id; " +
                "END;");

        // These two triggers remove project link rows before a lookup row is deleted, so the
        // project views never point at a missing issue type or status.
        executeSql(db, "CREATE TRIGGER IF NOT EXISTS tr_issue_type " +
                "BEFORE DELETE ON issue_type " +
                "FOR EACH ROW " +
                "BEGIN " +
                "DELETE FROM project_issue_type" +
                " WHERE issue_type_id=OLD._id; " +
                "END;");

        executeSql(db, "CREATE TRIGGER IF NOT EXISTS tr_status " +
                "BEFORE DELETE ON status " +
                "FOR EACH ROW " +
                "BEGIN " +
                "DELETE FROM project_status" +
                " WHERE status_id=OLD._id; " +
                "END;");


        JiraLog.info("CREATED TRIGGERS");
    }

    /**
     * Each index goes through executeSql, so one that fails is logged and skipped. comment and
     * issue each get two indexes, built with different number arguments and column lists.
     */
    private void createIndexes(SQLiteDatabase db) {
        executeSql(db, SqlUtils.createIndexSql("user", 1,
                "account_id", "name"));

        executeSql(db, SqlUtils.createIndexSql("comment", 1,
                "jira_id", "created"));

        executeSql(db, SqlUtils.createIndexSql("comment", 2,
                "jira_id", "issue_id", "created"));

        executeSql(db, SqlUtils.createIndexSql("link_issue_component", 1,
                "component_id", "issue_id"));

        executeSql(db, SqlUtils.createIndexSql("link_issue_fix_version", 0,
                "version_id", "issue_id"));

        executeSql(db, SqlUtils.createIndexSql("link_issue_affects_version", 0,
                "version_id", "issue_id"));

        executeSql(db, SqlUtils.createIndexSql("project", 0,
                "account_id", "key"));

        // This index spans _id, jira_id, key, url and star, the columns issue rows are matched on.
        executeSql(db, SqlUtils.createIndexSql("issue", 0,
                "_id", "jira_id", "key", "url", "star"));

        executeSql(db, SqlUtils.createIndexSql("issue", 1,
                "_id", "project_id"));

        executeSql(db, SqlUtils.createIndexSql("attachment", 1,
                "_id", "issue_id", "url", "created"));

        JiraLog.info("CREATED INDEXES");
    }

    /**
     * Schema version 3 is stored in jira.db. Raising this number without adding a case to
     * onUpgrade leaves existing installs unchanged.
     */
    public JiraDbHelper(Context context) {
        super(context, "jira.db", null, 3);
    }

    /**
     * SQLiteOpenHelper calls this once, inside a transaction, when jira.db has no schema yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables come first because views, triggers and indexes all name them.
        createTables(db);
        createViews(db);
        createTriggers(db);
        createIndexes(db);
    }

    /**
     * Called when the stored version is below 3. Each case applies its own changes and falls
     * through to later cases. So from 1 the history table, the new tr_issue and track_paused_time
     * are all applied, while from 2 only the column is added.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        JiraLog.info("Upgrading DB from " + oldVersion + " to " + newVersion);
        switch (oldVersion) {
            case 1:
                // Adds the table that the new tr_issue below deletes from.
                executeSql(db, HISTORY_TABLE_SQL);
                // The trigger is dropped first because CREATE TRIGGER IF NOT EXISTS would keep the
                // old body. The body that follows must match the one in createTriggers.
                executeSql(db, "DROP TRIGGER IF EXISTS tr_issue;");
                executeSql(db, "CREATE TRIGGER IF NOT EXISTS tr_issue " +
                        "AFTER DELETE ON issue " +
                        "BEGIN " +
                        "DELETE FROM comment WHERE issue_id=old._id; " +
                        "DELETE FROM link_filter_issue WHERE issue_id=old._id; " +
                        "DELETE FROM link_issue_affects_version WHERE issue_id=old._id; " +
                        "DELETE FROM link_issue_fix_version WHERE issue_id=old._id; " +
                        "DELETE FROM link_issue_component WHERE issue_id=old._id; " +
                        "DELETE FROM link_issue_label WHERE issue_id=old._id; " +
                        "DELETE FROM link_issue_watcher WHERE issue_id=old._id; " +
                        "DELETE FROM linked_issues WHERE inward_issue=old._id; " +
                        "DELETE FROM linked_issues WHERE outward_issue=old._id; " +
                        "DELETE FROM attachment WHERE issue_id=old._id; " +
                        "DELETE FROM worklog WHERE issue_id=old._id; " +
                        "DELETE FROM issue_custom_field WHERE issue_id=old._id; " +
                        "DELETE FROM history WHERE issue_id=old._id; " +
                        "UPDATE issue SET parent_id=null WHERE parent_id=old._id; " +
                        "UPDATE activity_stream_entry SET issue_id=null WHERE issue_id=old._id; " +
                        "END;");
                // fall through: a version 1 database also needs the version 2 changes
            case 2:
                // ALTER TABLE appends the column to existing issue rows, which read its default of
                // 0.
                executeSql(db, "ALTER TABLE issue ADD COLUMN track_paused_time LONG DEFAULT 0;");
                break;
        }
    }

    /**
     * Logs each statement at debug level before running it. Because any exception is caught here
     * and not rethrown, onCreate and onUpgrade carry on, and SQLiteOpenHelper still records the
     * new version.
     */
    private void executeSql(SQLiteDatabase db, String sql) {
        try {
            JiraLog.debug(sql);
            db.execSQL(sql);
        } catch (Exception e) {
            // The failure is logged with its stack trace under the JIRAC tag.
            Log.e("JIRAC", "Failed DB command", e);
        }
    }

}
