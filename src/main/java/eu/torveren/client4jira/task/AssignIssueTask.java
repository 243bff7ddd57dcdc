/*
 * Sends a new assignee for one issue to the server, after turning the chosen id into the user name
 * that the jira client call takes. syncItem relies on the issue key, account id, content resolver
 * and client that are not declared here and so come from the superclass. The three negative
 * constants select the account's own user, automatic assignment or nobody. Any other id is looked
 * up in the local user table.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.AssignableUserTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.UserTable;

/**
 * Set the assignee of an issue. Besides real users there are the special cases
 * nobody, automatic and the current user of the account.
 */
public class AssignIssueTask extends WriteTask {

    /**
     * Special assignee id for nobody
     */
    public static final Long ASSIGN_NOBODY = -1L;

    /**
     * Special assignee id for automatic.
     */
    public static final Long ASSIGN_AUTOMATIC = -2L;
    /**
     * Special assignee id for "myself"
     */
    public static final Long ASSIGN_CURRENT_USER = -3L;

    /**
     * Either a row id in the user table or one of the three negative constants; null sends
     * nothing, because username stays null and the id is not ASSIGN_NOBODY.
     */
    private final Long assigneeId;


    public AssignIssueTask(final Activity ctx, final Long assignee) {
        super(ctx);
        assigneeId = assignee;
        refreshOnSuccess = true;
    }

    @Override
    protected int getProgressDialogMessage() {
        return R.string.msg_assigning_issue;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_assign_to;
    }

    @Override
    protected void syncItem(final long issueId) throws OperationApplicationException {
        // Without an issue key nothing is sent and the method returns normally.
        if (issueKey != null) {
            int result;
            String username = null;
            if (assigneeId != null) {
                if (ASSIGN_CURRENT_USER.equals(assigneeId)) {
                    // Use the user name of the account
                    Uri accountUri = ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId);
                    Cursor c = contentResolver.query(accountUri, new String[]{"username"}, null, null, null);
                    // The account row supplies the name; an account whose name is missing or empty
                    // cannot assign the issue to itself and fails with the anonymous-assignee
                    // message.
                    if (c.moveToFirst()) {
                        username = c.getString(0);
                    }
                    c.close();
                    if (TextUtils.isEmpty(username)) {
                        throw new OperationApplicationException(getContext().getString(R.string.err_assignee_anonymous));
                    }
                } else if (ASSIGN_AUTOMATIC.equals(assigneeId)) {
                    // Automatic assignment is sent as the literal user name "-1".
                    username = "-1";
                } else if (!ASSIGN_NOBODY.equals(assigneeId)) {
                    // For real jira users
                    Uri userUri = ContentUris.withAppendedId(UserTable.CONTENT_URI, assigneeId);
                    Cursor c = contentResolver.query(userUri, new String[]{"name"}, null, null, null);
                    ContentValues values = new ContentValues();
                    // Before the name lookup, the assignable-user rows of this user get the
                    // current time in their assigned column, whether or not the user row is then
                    // found.
                    values.put("assigned", System.currentTimeMillis());
                    contentResolver.update(AssignableUserTable.CONTENT_URI,
                            values,
                            "user_id=?",
                            SqlUtils.idArgs(assigneeId));
                    // If the user row is missing, username stays null and the check below skips
                    // the server call without an error.
                    if (c.moveToFirst()) {
                        username = c.getString(0);
                    }
                    c.close();
                }

            }
            // Nobody is the one case sent with a null user name: for example, id -1 arrives here
            // with username null and still calls assignIssue.
            if ((username != null) || ASSIGN_NOBODY.equals(assigneeId)) {
                result = jira.assignIssue(issueKey, username);
                // The counter is raised as soon as the call returns, before the status code is
                // checked.
                AppUtils.incrementCounterPreference(getContext(), R.string.pk_count_assignments);

                // Any status other than 204 leaves syncItem as an OperationApplicationException.
                if (result == 204) {
                    // jira accepted the new assignee
                } else {
                    throw new OperationApplicationException("Wrong result");
                }
            }

        }
    }
}
