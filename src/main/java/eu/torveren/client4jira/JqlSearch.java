package eu.torveren.client4jira;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.json.JqlAutocompleteData;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.UntrustedCertificateException;
import eu.torveren.client4jira.lib.reload.SyncManager;
import eu.torveren.client4jira.lib.view.InstantAutoComplete;
import eu.torveren.client4jira.lib.view.JqlAdapter;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.task.SaveFilterTask;

import java.io.IOException;

/**
 * Remote JQL search of one account: the query is typed with suggestions from the server, run
 * through a hidden search filter whose issue count updates live, and can be saved as a server
 * filter. The extra "id" is the saved filter being edited, 0 for a new one.
 */
public class JqlSearch extends DrawerActivity {

    /**
     * The search row that runSearch syncs; 0 until the first search.
     */
    long filterId;
    final String[] countProjection = {"COUNT(*)"};
    TextView issueCountView;
    InstantAutoComplete queryInput;
    JqlAutocompleteData autocompleteData;
    JqlAdapter autocompleteAdapter;
    JiraRestClient jira;
    private long editedFilterId;
    private long jiraId;
    private String filterName, filterDescription;
    private FilteredIssuesObserver observer;

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    protected boolean homeAsUp() {
        return true;
    }

    @Override
    protected Integer getContentLayoutRes() {
        return R.layout.jql_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.jqls_title);
        queryInput = (InstantAutoComplete) findViewById(R.id.jqls_query);
        issueCountView = (TextView) findViewById(R.id.jqls_issue_count);
        queryInput.setTokenizer(new JqlTokenizer());
        queryInput.setOnItemClickListener(new AutocompleteClickListener(this));
        queryInput.setOnEditorActionListener(new SearchEditorActionListener(this));
        findViewById(R.id.jqls_cancel).setOnClickListener(new CancelSearchListener(this));

        editedFilterId = getIntent().getLongExtra("id", 0);
        if (editedFilterId > 0) {
            Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(FilterTable.CONTENT_URI, editedFilterId),
                    new String[]{"jira_id", "name", "description", "jql"}, null, null, null);
            if (cursor.moveToFirst()) {
                jiraId = cursor.getLong(0);
                filterName = cursor.getString(1);
                filterDescription = cursor.getString(2);
                queryInput.setText(cursor.getString(3));
            }
            cursor.close();
        }

        observer = new FilteredIssuesObserver(this, new Handler());
        jira = AppUtils.loadAccount(this, getContentResolver(), accountId);
        new AutocompleteFetchTask(this).execute(jira);
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(observer);
        // The search row lives only as long as the screen.
        if (isFinishing() && filterId > 0) {
            getContentResolver().delete(FilterTable.CONTENT_URI, "_id=?", SqlUtils.idArgs(filterId));
        }
        super.onDestroy();
    }

    public void onSearchClick(View view) {
        runSearch();
    }

    void runSearch() {
        queryInput.dismissDropDown();
        ContentValues values = new ContentValues();
        values.put("jql", queryInput.getText().toString().trim());
        if (filterId == 0) {
            // Hidden, and local -1 keeps it out of the filter checks as well (see FilterChecker).
            values.put("account_id", accountId);
            values.put("name", getString(R.string.search_results));
            values.put("local", -1);
            values.put("hidden", true);
            filterId = ContentUris.parseId(getContentResolver().insert(FilterTable.CONTENT_URI, values));
            getContentResolver().registerContentObserver(ProviderView.FILTERED_ISSUES.uri, true, observer);
        } else {
            getContentResolver().update(ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId), values, null, null);
        }
        SyncManager.startFilterSync(this, filterId);
    }

    void onSearchCancelled() {
        hideProgress();
    }

    /**
     * Opens the issues found so far.
     */
    public void showIssues(View view) {
        if (filterId > 0) {
            Intent intent = new Intent(this, IssueList.class);
            intent.putExtra("id", filterId);
            intent.putExtra("account_id", accountId);
            intent.putExtra("issue_list_mode", 0);
            startActivity(intent);
        }
    }

    public void showSaveDialog(View view) {
        View form = getLayoutInflater().inflate(R.layout.dlg_jql_save, null);
        EditText name = (EditText) form.findViewById(R.id.jqls_save_name);
        EditText description = (EditText) form.findViewById(R.id.jqls_save_description);
        name.setText(filterName);
        description.setText(filterDescription);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.jqls_save)
                .setView(form)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new SaveDialogShowListener(this, dialog, name,
                (CheckBox) form.findViewById(R.id.jqls_save_shared),
                (RadioButton) form.findViewById(R.id.jqls_save_share),
                (RadioButton) form.findViewById(R.id.jqls_save_global), description));
        dialog.show();
    }

    /**
     * Saves the query as a server filter, or updates the edited one. The REST client saves private
     * favourite filters only, so the sharing choices (hidden in the dialog) are not sent.
     * SaveFilterTask reports its own failures; the exceptions are the ones the dialog handles.
     */
    void saveFilter(String name, String description, boolean shared, boolean global, boolean favourite)
            throws IOException, UntrustedCertificateException {
        filterName = name;
        filterDescription = description;
        new SaveFilterTask(this, accountId, jiraId, name, description, queryInput.getText().toString().trim())
                .execute(editedFilterId);
        setResult(RESULT_OK);
    }
}
