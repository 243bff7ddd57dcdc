/*
 * Logs time on one issue. save validates the duration text and inserts a worklog row whose jira_id
 * 0 marks it as not yet on the server. It then submits the row through WorklogSubmitTask, keeps it
 * and closes, or leaves the choice to a dialog. A loader lists the issue's rows with jira_id 0 by
 * start time, and the context menu deletes one after an optional confirmation. worklogId carries
 * the inserted row from save to the submit step, and a successful task closes the screen.
 */
package eu.torveren.client4jira;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.WorklogTable;
import eu.torveren.client4jira.task.WorklogSubmitTask;
import eu.torveren.client4jira.widget.DateTimeTextView;

import java.util.Collections;
import java.util.regex.Matcher;

/**
 * Logs work on the issue "id": the entry is stored as a local worklog row and sent now or later,
 * as pk_save_worklog_always or the user decides. Below the form, the issue's unsent worklogs can be
 * deleted.
 */
public class LogWork extends DrawerActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private long issueId;
	/**
	 * Row inserted by the latest save; the submit step sends only this id, so it must be set
	 * before handleLoadFinished runs.
	 */
	private long worklogId;
	private EditText durationInput;
	private EditText commentInput;
	private DateTimeTextView startedView;
	private SimpleCursorAdapter adapter;

	@Override
	protected Integer getContentLayoutRes() {
		return R.layout.log_work;
	}

	@Override
	protected boolean usesDrawer() {
		return false;
	}

	@Override
	protected boolean homeAsUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		issueId = getIntent().getLongExtra("id", 0L);
		setTitle(R.string.m_log_work);
		// Reads the issue key for the subtitle; with no matching row the subtitle stays unset.
		Cursor c = getContentResolver().query(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId),
				new String[] { "key" }, null, null, null);
		if (c.moveToFirst()) {
			setSubtitle(c.getString(0));
		}
		c.close();

		durationInput = (EditText) findViewById(R.id.log_work_duration);
		commentInput = (EditText) findViewById(R.id.log_work_comment);
		startedView = (DateTimeTextView) findViewById(R.id.log_work_started);
		startedView.setTime(true);
		// A recreated screen skips this, so the current time does not replace the start already
		// chosen.
		if (savedInstanceState == null) {
			startedView.setValue(System.currentTimeMillis());
		}

		ListView list = (ListView) findViewById(R.id.log_work_list);
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
				new String[] { "time_spent", "comment" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		list.setAdapter(adapter);
		registerForContextMenu(list);
		// Loader 0 feeds the list through onCreateLoader; on recreation initLoader reuses the
		// existing loader instead of starting a new query.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	/**
	 * Save button: checks the duration and stores the worklog, then sends it as
	 * pk_save_worklog_always says, or asks; the answer comes back through WorklogCallbacks.
	 */
	public void save(View button) {
		String duration = durationInput.getText().toString();
		if (duration.trim().isEmpty()) {
			showErrorMessageResource(R.string.err_no_log_work_dur);
			return;
		}
		Matcher matcher = AppUtils.durationListMatcher;
		// reset rebinds the shared matcher to the untrimmed text; only the trimmed text is stored
		// below.
		if (!matcher.reset(duration).matches()) {
			showErrorMessageResource(R.string.err_log_work_dur);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("issue_id", issueId);
		values.put("jira_id", 0);
		values.put("time_spent", duration.trim());
		values.put("comment", commentInput.getText().toString());
		if (startedView.getValue() != null) {
			values.put("started", startedView.getValue().getTimeInMillis());
		}
		worklogId = ContentUris.parseId(getContentResolver().insert(WorklogTable.CONTENT_URI, values));

		// Return value 0 sends now, and 1 keeps the row and closes; any other value leaves the
		// screen open with the row already stored.
		switch (AppUtils.confirmAction(this, R.string.pk_save_worklog_always, new WorklogCallbacks(this))) {
			case 0:
				handleLoadFinished();
				break;
			case 1:
				handleLoadStarted();
				finish();
				break;
		}
	}

	/**
	 * The worklog is kept for later.
	 */
	final void handleLoadStarted() {
		Toast.makeText(this, R.string.log_work_kept, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends the stored worklog; it is deleted locally once the server has it.
	 */
	final void handleLoadFinished() {
		// The singleton set limits the task to this one worklog, and the issue id is its execute
		// argument.
		new WorklogSubmitTask(this, false, Collections.singleton(worklogId), 1).execute(issueId);
	}

	@Override
	public void onTaskSucceeded() {
		super.onTaskSucceeded();
		finish();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Only rows of this issue still marked jira_id 0, with the oldest start first.
		return new CursorLoader(this, WorklogTable.CONTENT_URI, null, "issue_id=? AND jira_id=0",
				SqlUtils.idArgs(issueId), "started");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.mc_delete, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.m_delete) {
			return super.onContextItemSelected(item);
		}
		WorklogDeleteListener listener = new WorklogDeleteListener(this, this,
				(AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
		// True means the confirmation is turned off.
		if (AppUtils.confirmWithOptions(this, R.string.pk_confirm_worklog_delete, R.string.ttl_confirm_delete_worklog,
				null, null, listener)) {
			// Runs the delete path directly, as if the dialog's positive button had been pressed.
			listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
		}
		return true;
	}
}
