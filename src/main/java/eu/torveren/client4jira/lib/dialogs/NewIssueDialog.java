/*
 * Builds the new-issue dialog from three chained spinners for account, project and issue type.
 * Their listeners write the chosen ids back into this fragment's package-private fields. Picking
 * an account loads its projects, picking a project loads its issue types, and OK passes the three
 * ids to the activity. The optional account and project ids given to newInstance preselect the
 * first two spinners.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.AccountTable;

public class NewIssueDialog extends DialogFragment {
    /**
     * Each id goes into the arguments bundle only when it is not null, so an absent key means no
     * preset.
     */
    public static NewIssueDialog newInstance(Long accountId, Long projectId) {
        NewIssueDialog dialog = new NewIssueDialog();
        Bundle args = new Bundle();
        if (accountId != null) {
            args.putLong("account_id", accountId);
        }
        if (projectId != null) {
            args.putLong("project_id", projectId);
        }
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Current selections, written by the spinner listeners; null means nothing is selected in that
     * spinner.
     */
    Long accountId;
    Long projectId;
    Long issueTypeId;
    Spinner serverSpinner;
    Spinner projectSpinner;
    Spinner issueTypeSpinner;
    boolean projectPreselected = false;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            accountId = args.getLong("account_id");
            projectId = args.getLong("project_id");
        }
        JiraLog.debug("Account ", accountId);
        JiraLog.debug("Project ", projectId);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_new_issue, null);
        Cursor accounts = getActivity().getContentResolver().query(AccountTable.CONTENT_URI, null, null, null, null);
        serverSpinner = (Spinner) view.findViewById(R.id.ni_server);
        SimpleCursorAdapter serverAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, accounts, new String[]{"name"}, new int[]{ android.R.id.text1 }, 0);
        serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverSpinner.setAdapter(serverAdapter);
        serverSpinner.setOnItemSelectedListener(new AccountSelectedListener(this));

        projectSpinner = (Spinner) view.findViewById(R.id.ni_project);
        // The project and issue type spinners start with a single empty row until an account and a
        // project are chosen.
        projectSpinner.setAdapter(createPlaceholderAdapter());
        projectSpinner.setOnItemSelectedListener(new ProjectSelectedListener(this));

        issueTypeSpinner = (Spinner) view.findViewById(R.id.ni_issue_type);
        issueTypeSpinner.setAdapter(createPlaceholderAdapter());
        issueTypeSpinner.setOnItemSelectedListener(new IssueTypeSelectedListener(this));
        // This runs after all listeners are attached, so when the spinner reports the selection,
        // AccountSelectedListener fills the project spinner.
        selectItemById(serverSpinner, accountId);


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dlg_new_issue_title)
                .setPositiveButton(android.R.string.ok, new NewIssueConfirmListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .setView(view);
        return builder.create();
    }

    /**
     * Selects the first row whose adapter id equals id, for example position 1 when the ids are 4,
     * 9, 12 and id is 9. With no match the selection is left unchanged; a null id selects row 0.
     */
    void selectItemById(Spinner spinner, Long id) {
        if (id != null) {
            for (int i=0; i<( spinner.getCount()); i++) {
                if ( spinner.getItemIdAtPosition(i) == id) {
                    spinner.setSelection(i);
                    return;
                }
            }
        } else {
            spinner.setSelection(0);
        }
    }

    /**
     * Returns an adapter holding one empty string, used to clear a dependent spinner while nothing
     * above it is selected.
     */
    final ArrayAdapter<String> createPlaceholderAdapter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.add("");
        return adapter;
    }

}
