/*
 * Lets the user pick a link type and a target issue for the issue named by the "id" argument, then
 * starts a LinkIssueTask. onAttach reads the arguments, looks up the issue's project and starts
 * two loaders: 83 fills a list of up to 20 recently viewed issues, and 84 fills the link type
 * spinner. A target can come from that list through onItemClick, or from the autocomplete dropdown
 * through IssueLinkItemClickListener. Both paths set selectedKey and selectedIssueId, which save
 * checks against the typed text. Toggling the project-only checkbox reloads the recent list and
 * changes the autocomplete scope.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonObject;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraRestClient;
import eu.torveren.client4jira.lib.view.IssueAdapter;
import eu.torveren.client4jira.lib.view.IssueSuggestion;
import eu.torveren.client4jira.lib.view.LinkTypeAdapter;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.LinkIssueTypeTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.LinkIssueTask;

import java.util.List;

/**
 * <p>
 * Dialog for linking issues. The user chooses a link type and issue<br>
 * and starts linking by tapping the OK button.
 * </p>
 */
public class IssueLinkDialog extends DialogFragment implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener {

	
	private EditText commentEdit;
	private CheckBox commentBothCheckBox;
	private Spinner linkTypeSpinner;
	private SimpleCursorAdapter suggestionAdapter;
	private AutoCompleteTextView issueKeyInput;
	private String projectKey;
	/**
	 * Index of the "key" column in the recent-issue cursor; it is set each time loader 83
	 * delivers, before onItemClick reads it.
	 */
	private int keyColumn;
	private long issueId;
	private long projectId;
	private long accountId;
	/**
	 * Starts true, matching the project-scoped query loader 83 runs first.
	 */
	private boolean projectOnly = true;
	/**
	 * The key last picked from either list; save only proceeds when the input text equals it
	 * exactly.
	 */
	String selectedKey;
	Long selectedIssueId = null;
	IssueAdapter issueAdapter;

	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.ttl_issue_link);
		b.setPositiveButton(android.R.string.ok, new IssueLinkSaveClickListener(this));
		b.setNegativeButton(android.R.string.cancel, null);

		View v = getActivity().getLayoutInflater().inflate(R.layout.dlg_issue_links, null);
		commentBothCheckBox = (CheckBox) v.findViewById(R.id.issue_link_comment_both);
		CheckBox projectOnlyCheckBox = (CheckBox) v.findViewById(R.id.issue_link_search_project_only);
		projectOnlyCheckBox.setOnClickListener(new ProjectOnlyClickListener(this));
		commentEdit = (EditText) v.findViewById(R.id.comment);
		linkTypeSpinner = (Spinner) v.findViewById(R.id.issue_link_type);
		
		ListView suggestionList = (ListView) v.findViewById(android.R.id.list);
		// The adapter starts without a cursor; loader 83 swaps one in, and its key and name
		// columns show in text1 and text2.
		suggestionAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.simple_list_item_2_small, null, 
				new String[] { "key", "name" }, 
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		suggestionList.setAdapter(suggestionAdapter);
		suggestionList.setOnItemClickListener(this);
		
		issueKeyInput = (AutoCompleteTextView) v.findViewById(R.id.issue_link_issue_ac);
		issueKeyInput.setOnItemClickListener(new IssueLinkItemClickListener(this));
		// Relies on accountId and projectKey set in onAttach, which the fragment lifecycle runs
		// before onCreateDialog.
		JiraRestClient client = AppUtils.loadAccount(getActivity(), getActivity().getContentResolver(), accountId);
		issueAdapter = new IssueAdapter(getActivity(), R.layout.simple_dropdown_item_2line_small, 
				projectKey, client);
		issueKeyInput.setAdapter(issueAdapter);
		
		b.setView(v);

		return b.create();
	}

	/**
	 * Flips the scope and restarts loader 83 so onCreateLoader builds the query for the new scope;
	 * the autocomplete adapter gets the same flag.
	 */
	final void switchProjectOnly() {
		projectOnly = !projectOnly;
		getLoaderManager().restartLoader(83, null, this);
		issueAdapter.setProjectRestricted(projectOnly);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle args = getArguments();
		issueId = args.getLong("id");
		accountId = args.getLong("account_id");
		
		// The returned list holds the project id at index 0 and the project key at index 1.
		List<Object> data = new AppUtils().getProjectIdAndKey(getActivity(), issueId);
		projectId = (Long) data.get(0);
		projectKey = (String) data.get(1);
		
		// 83: recently viewed issues, 84: link types
		LoaderManager lm = getLoaderManager();
		// initLoader reuses a loader that already exists for the id instead of creating a new one.
		lm.initLoader(83, null, this);
		lm.initLoader(84, null, this);
	}

	final void save() {
		// If nothing was picked, selectedKey is null and equals fails, so a key typed by hand
		// without choosing a suggestion is refused with a toast.
		if (!String.valueOf(issueKeyInput.getText()).equals(selectedKey)) {
			Toast.makeText(getActivity(), R.string.err_link_issue_key_nomatch, Toast.LENGTH_SHORT).show();
		} else {
			JsonObject jo = 
					((IssueSuggestion) linkTypeSpinner.getSelectedItem()).getJson();
			// Each spinner entry carries the inward flag set in bindCursor, which gives the link
			// direction for the task.
			boolean inward = jo.get("inward").getAsBoolean();
			new LinkIssueTask(getActivity(), 
					jo.get("name").getAsString(), 
					jo.get("id").getAsLong(), 
					selectedKey, 
					inward, 
					commentEdit.getText().toString(),
					commentBothCheckBox.isChecked()).execute(issueId);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition moves the adapter's cursor to the clicked row, so keyColumn reads that row's key.
		selectedKey = 
				((Cursor) parent.getItemAtPosition(position)).getString(keyColumn);
		issueKeyInput.setText(selectedKey);
		issueKeyInput.dismissDropDown();
		// For this list the item id is the row's _id in the issue table.
		selectedIssueId = id;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		switch(id) {
		
		// Both queries list only issues with viewed>0 and leave out the current issue, newest
		// first and capped at 20 through the sort clause; project-only mode filters on project_id,
		// otherwise on account_id.
		case 83:
			loader = projectOnly ? 
					new CursorLoader(getActivity(), IssueTable.CONTENT_URI, 
							null, "project_id=? AND viewed>0 AND _id<>?", 
							SqlUtils.twoIdArgs(projectId, issueId), "viewed DESC LIMIT 20")
			: new CursorLoader(getActivity(), IssueTable.CONTENT_URI, 
					null, "account_id=? AND viewed>0 AND _id<>?", 
					SqlUtils.twoIdArgs(accountId, issueId), "viewed DESC LIMIT 20");
			break;
		
		case 84:
			loader = new CursorLoader(getActivity(), LinkIssueTypeTable.CONTENT_URI, null, 
					"account_id=?", 
					SqlUtils.idArgs(accountId), 
					"name");
			break;
			
		}
		// Any id other than 83 or 84 yields null.
		return loader;		
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The raw loader types are routed to bindCursor, which branches on the loader id.
		bindCursor(loader, (Cursor) data);
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		// NOP
	}

	@SuppressWarnings("unchecked")
	public void bindCursor(final Loader<Cursor> loader, final Cursor cursor) {

		switch (loader.getId()) {
		
		case 83:
			keyColumn = cursor.getColumnIndex("key");
			// swapCursor puts the new cursor in place and returns the old one instead of closing
			// it.
			suggestionAdapter.swapCursor(cursor);
			break;
			
		case 84:
			int idIndex = cursor.getColumnIndex("jira_id");
			int inwardIndex = cursor.getColumnIndex("inward");
			int outwardIndex = cursor.getColumnIndex("outward");
			int nameIndex = cursor.getColumnIndex("name");
			// Each link type row adds two spinner entries with the same id and name: first its
			// inward text with inward true, then its outward text with inward false. For example,
			// 3 rows give 6 entries.
			LinkTypeAdapter adapter = new LinkTypeAdapter(getActivity(), 
					android.R.layout.simple_spinner_item, "text", null, "name");

			// The cursor is reset to before the first row, so moveToNext visits every row.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				JsonObject jo = new JsonObject();
				jo.addProperty("id", cursor.getLong(idIndex));
				jo.addProperty("name", cursor.getString(nameIndex));
				jo.addProperty("text", cursor.getString(inwardIndex));
				jo.addProperty("inward", true);
				adapter.addItem(jo);
				jo = new JsonObject();
				jo.addProperty("id", cursor.getLong(idIndex));
				jo.addProperty("name", cursor.getString(nameIndex));
				jo.addProperty("text", cursor.getString(outwardIndex));
				jo.addProperty("inward", false);
				adapter.addItem(jo);
			}
			
			// A new adapter is set on every delivery, which also resets the spinner's current
			// selection.
			linkTypeSpinner.setAdapter(adapter);
			
			break;
		}
	}
	
}
