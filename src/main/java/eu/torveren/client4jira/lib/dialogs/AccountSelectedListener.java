/*
 * Reacts to the account spinner in the new-issue dialog. It stores the chosen account id on the
 * dialog, queries that account's projects and fills the project spinner with them. The project
 * spinner's own listener then takes over. On the first run it restores the project id the dialog
 * was opened with; on later account changes it selects the first project.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;

class AccountSelectedListener implements AdapterView.OnItemSelectedListener {
    final NewIssueDialog dialog;

    AccountSelectedListener(NewIssueDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The row id is the account row's _id, because the account spinner is backed by a cursor
        // adapter.
        dialog.accountId = id;
        JiraLog.debug("ACCOUNT ",id);
        Cursor projects = dialog.getActivity().getContentResolver().query(ProjectTable.CONTENT_URI, null, "account_id=?", SqlUtils.idArgs(dialog.accountId), null);

        SimpleCursorAdapter projectAdapter = new SimpleCursorAdapter(dialog.getActivity(), android.R.layout.simple_list_item_1, projects, new String[]{"name"}, new int[]{ android.R.id.text1 }, 0);
        projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dialog.projectSpinner.setAdapter(projectAdapter);

        // projectPreselected makes the preset project id apply only once, so a later account
        // change does not try to reselect a project from another account.
        if (!dialog.projectPreselected) {
            dialog.selectItemById(dialog.projectSpinner, dialog.projectId);
            dialog.projectPreselected = true;
        } else {
            dialog.projectSpinner.setSelection(0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        dialog.projectSpinner.setAdapter(dialog.createPlaceholderAdapter());
        dialog.accountId = null;
    }
}
