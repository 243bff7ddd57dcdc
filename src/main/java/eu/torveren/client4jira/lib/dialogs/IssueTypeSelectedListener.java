/*
 * Keeps the new-issue dialog's issueTypeId in step with the issue type spinner, using the adapter
 * row id as the type id and setting it to null when nothing is selected.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.view.View;
import android.widget.AdapterView;

class IssueTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final NewIssueDialog dialog;

    IssueTypeSelectedListener(NewIssueDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        dialog.issueTypeId = l;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        dialog.issueTypeId = null;
    }
}
