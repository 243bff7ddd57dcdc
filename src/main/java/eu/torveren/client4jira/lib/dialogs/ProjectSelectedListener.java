/*
 * Second link in the new-issue dialog's spinner chain. On a project pick it stores the project id,
 * loads that project's issue types from the provider view keyed by the project id, and fills the
 * issue type spinner. When nothing is selected it resets that spinner to a single empty row and
 * sets projectId to null.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.provider.ProviderView;

class ProjectSelectedListener implements AdapterView.OnItemSelectedListener {
    final NewIssueDialog dialog;

    ProjectSelectedListener(NewIssueDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        dialog.projectId = id;
        Cursor types = dialog.getActivity().getContentResolver().query(ContentUris.withAppendedId(ProviderView.PROJECT_ISSUE_TYPE.uri, dialog.projectId), null, null, null, null);
        SimpleCursorAdapter typesAdapter = new SimpleCursorAdapter(dialog.getActivity(), android.R.layout.simple_list_item_1, types, new String[]{"name"}, new int[]{ android.R.id.text1 }, 0);
        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dialog.issueTypeSpinner.setAdapter(typesAdapter);
        // Presets issueTypeId to the first row, matching the spinner's default position; if the
        // project has no issue types, the previous value is kept.
        if (types.moveToFirst()) {
            dialog.issueTypeId = types.getLong(types.getColumnIndex(BaseColumns._ID));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        dialog.issueTypeSpinner.setAdapter(dialog.createPlaceholderAdapter());
        dialog.projectId = null;
    }
}
