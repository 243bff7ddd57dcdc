/*
 * Dialog fragment that assigns the issues given by the "id" long array argument to one assignee.
 * onCreateDialog builds the view with four radio options, a user autocomplete and a spinner of
 * recent assignees. onActivityCreated, which runs afterwards, fills the two inputs from the
 * content provider and the REST client. isSelectionValid maps the checked radio button to
 * assigneeId. onDismiss turns a picked search result into a local user id and records it as
 * assignable for the project. It then starts an AssignIssueTask for every issue when assigneeId
 * holds a positive id or one of the three AssignIssueTask constants.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.gson.Gson;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.JsonUser;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.IssueSyncer;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraOption;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.view.IssueSuggestion;
import eu.torveren.client4jira.lib.view.UserSuggestAdapter;
import eu.torveren.client4jira.provider.AssignableUserTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.AssignIssueTask;

/**
 * Dialog to assign the issue to a user.
 */
public class AssigneeDialog extends DialogFragment {
    private long projectId;
    private long accountId;
    private String issueKey;

    /**
     * Boxed copies of the "id" argument, so they can be passed as the task's Long varargs.
     */
    private Long[] issueIds;
    AutoCompleteTextView assigneeInput;
    private Spinner assigneeSpinner;
    ArrayAdapter<JiraOption> recentAdapter;
    /**
     * Null while nothing is chosen; otherwise a local user row id or one of the AssignIssueTask
     * constants.
     */
    Long assigneeId = null;
    /**
     * Search suggestion picked in the autocomplete; it is turned into a local user id only in
     * onDismiss.
     */
    IssueSuggestion selectedUser = null;
    UserSuggestAdapter userAdapter;
    /**
     * Set only by isSelectionValid: true when the other-user option is checked and a suggestion is
     * picked, which tells onDismiss to resolve and store that user.
     */
    private boolean assignPending = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        projectId = getArguments().getLong("project_id");
        accountId = getArguments().getLong("account_id");
        // The array must hold at least one id, because issueIds[0] is read below.
        long[] ids = getArguments().getLongArray("id");


        issueIds = new Long[ids.length];
        for (int i = 0; i < ids.length; i++) issueIds[i] = ids[i];


        // Look up the key of the first issue for the user search
        Uri uri = ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueIds[0]);
        // If no row matches, issueKey stays null.
        Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
        if (cursor.moveToFirst()){
            issueKey = cursor.getString(cursor.getColumnIndex("key"));
        }
        cursor.close();

        JiraLog.debug("Project ID: ", projectId);
        JiraLog.debug("issue KEY: ", issueKey);

        //Set up user autocomplete
        JiraRestClient jiraClient = AppUtils.loadAccount(getActivity(), getActivity().getContentResolver(), accountId);
        // Suggestions come from the assignable-user search for the first issue's key only, so with
        // several issues only that issue's assignable users are offered.
        userAdapter = new UserSuggestAdapter(
                getActivity(),
                android.R.layout.simple_dropdown_item_1line,
                "user/assignable/search?issueKey=" + issueKey + "&username=",
                "displayName",
                "name",
                null, null, jiraClient);
        // assigneeInput is already set here because onCreateDialog runs before onActivityCreated.
        assigneeInput.setAdapter(userAdapter);
        assigneeInput.setOnItemClickListener(new AssigneeItemClickListener(this));

        //Fill spinner with recently assigned users
        recentAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1);

        // Only users of this project with assigned greater than zero count as recent.
        cursor = getActivity().getContentResolver().query(ProviderView.ASSIGNABLE_USERS_BY_PROJECT.uri, null, "project_id=? AND assigned>0", SqlUtils.idArgs(projectId), null);

        // When there are recent users, a prompt entry with no id set goes first, so position 0
        // means no choice. Otherwise the spinner is hidden.
        if (cursor.getCount() > 0) {
            JiraOption option = new JiraOption();
            option.displayValue = getActivity().getString(R.string.select_recent_assignee);
            recentAdapter.add(option);
            int colUserName = cursor.getColumnIndex("name");
            int colDisplayName = cursor.getColumnIndex("display_name");
            int colId = cursor.getColumnIndex("_id");
            // The cursor starts before the first row, so moveToNext visits every row. Each label
            // has the form "display name (name)".
            while (cursor.moveToNext()) {
                option = new JiraOption();
                option.displayValue = cursor.getString(colDisplayName) + " (" + cursor.getString(colUserName) + ")";
                option.id = cursor.getLong(colId);
                recentAdapter.add(option);
            }
        } else assigneeSpinner.setVisibility(View.GONE);
        cursor.close();
        // The adapter is set even when it is empty, so updateVisibility can rely on its count.
        assigneeSpinner.setAdapter(recentAdapter);
        assigneeSpinner.setOnItemSelectedListener(new AssigneeSelectListener(this));

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        JiraLog.debug("create dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_assign_title)
                .setPositiveButton(R.string.m_assign, new AssigneeInvalidClickListener(this))
                .setNegativeButton(android.R.string.cancel, new AssigneeClearClickListener(this));

        // The fields set in this method are used later by onActivityCreated.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_assign, null);
        assigneeInput = (AutoCompleteTextView) view.findViewById(R.id.sv_assignee_autocomplete);
        assigneeSpinner = (Spinner) view.findViewById(R.id.sv_assignee_spinner);
        RadioButton assignOtherBtn = (RadioButton) view.findViewById(R.id.sv_assignee_set);
        // All four radio buttons share one listener.
        assignOtherBtn.setOnClickListener(radioClickListener);
        RadioButton assignAutoBtn = (RadioButton) view.findViewById(R.id.sv_assignee_auto);
        assignAutoBtn.setOnClickListener(radioClickListener);
        RadioButton assignSelfBtn = (RadioButton) view.findViewById(R.id.sv_assignee_self);
        assignSelfBtn.setOnClickListener(radioClickListener);
        RadioButton assignNoneBtn = (RadioButton) view.findViewById(R.id.sv_assignee_unassign);
        assignNoneBtn.setOnClickListener(radioClickListener);

        builder.setView(view);

        return builder.create();
    }

    /**
     * Validate selected assignee.
     *
     * @return true if an assignee has been chosen.
     */
    final boolean isSelectionValid() {
        // Reset first, so that only the other-user branch can leave an assignment pending.
        assignPending = false;
        // Each of the three fixed options maps straight to an AssignIssueTask constant and counts
        // as valid.
        switch (((RadioGroup) getDialog().findViewById(R.id.sv_assignee_group)).getCheckedRadioButtonId()) {
            case R.id.sv_assignee_self:
                assigneeId = AssignIssueTask.ASSIGN_CURRENT_USER;
                return true;
            case R.id.sv_assignee_auto:
                assigneeId = AssignIssueTask.ASSIGN_AUTOMATIC;
                return true;
            case R.id.sv_assignee_unassign:
                assigneeId = AssignIssueTask.ASSIGN_NOBODY;
                return true;
            // Valid when assigneeId already holds a value or a suggestion is picked. assignPending
            // follows only the suggestion, so an id that is already set is used as it is.
            case R.id.sv_assignee_set:
                assignPending = selectedUser != null;
                if (assigneeId != null) return true;
                if (selectedUser != null) {
                    return true;
                }
                return false;
            // No button checked (id -1) means nothing is valid.
            default:
                return false;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // If a user was selected, update the database.
        if (selectedUser != null && assignPending){
            ContentResolver resolver = getActivity().getContentResolver();
            // Maps the suggestion's JSON to a local user row id, replacing any id chosen earlier.
            assigneeId = new IssueSyncer(getActivity(), accountId, projectId).resolveUserId(new Gson().fromJson(selectedUser.getJson(), JsonUser.class));

            // Add assignable user if not stored yet.
            Cursor cursor = resolver.query(AssignableUserTable.CONTENT_URI, null, "project_id=? AND user_id=?", SqlUtils.twoIdArgs(projectId, assigneeId), null);
            if (!cursor.moveToFirst()){
                ContentValues values = new ContentValues();
                values.put("project_id", projectId);
                values.put("user_id", assigneeId);
                resolver.insert(AssignableUserTable.CONTENT_URI, values);
            }
            cursor.close();

        }

        JiraLog.debug("Assign to user ", assigneeId);

        // A positive value is a user row id, and the three constants are special requests. Null or
        // any other value skips the task.
        if (assigneeId != null && (assigneeId > 0 || assigneeId == AssignIssueTask.ASSIGN_NOBODY || assigneeId == AssignIssueTask.ASSIGN_CURRENT_USER || assigneeId == AssignIssueTask.ASSIGN_AUTOMATIC)) {
            // A single task assigns every selected issue.
            new AssignIssueTask(getActivity(), assigneeId).execute(issueIds);
        }
        super.onDismiss(dialog);
    }

    /**
     * Update visibility of the assignee spinner and auto complete input.
     */
    final void updateVisibility() {
        // The spinner appears only for the other-user option and only when it has entries. Its
        // count includes the prompt entry, so it is above 0 exactly when recent users exist.
        RadioButton otherButton = (RadioButton) getDialog().findViewById(R.id.sv_assignee_set);
        assigneeInput.setVisibility(otherButton.isChecked() ? View.VISIBLE : View.GONE);
        assigneeSpinner.setVisibility(otherButton.isChecked() && recentAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Listener for the assignee option radio buttons.
     */
    private View.OnClickListener radioClickListener = new AssigneeButtonClickListener(this);
}
