/*
 * Edits one stored work log row, named by the "id" argument. onCreateDialog builds the views and
 * adds an OnShowListener that puts its own handler on the OK button, so the dialog stays open
 * while validation fails. onActivityCreated runs after the views exist and fills them from the
 * row. saveWorkLog writes the edited values to the row and dismisses the dialog. For rows with a
 * positive jiraId and issueId it also starts a WorklogUpdateTask.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.task.WorklogUpdateTask;
import eu.torveren.client4jira.provider.WorklogTable;
import eu.torveren.client4jira.widget.DateTimeTextView;

import java.util.Calendar;
import java.util.regex.Matcher;

public class LogWorkDialog extends DialogFragment {

	
	private EditText commentEdit;
	private EditText durationEdit;
	private DateTimeTextView startedView;
	private Uri uri;
	private Long workLogId;
	/**
	 * Values as read from the row when the dialog loads.
	 */
	private String comment;
	private long started;
	private String timeSpent;
	/**
	 * Both jiraId and issueId must be above 0 for the server update path; they stay 0 when the row
	 * is missing.
	 */
	long jiraId;
	long issueId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getLong returns 0 when "id" is absent.
		workLogId = getArguments().getLong("id");
		uri = ContentUris.withAppendedId(
				WorklogTable.CONTENT_URI, workLogId);
		
		// Reset before the query so a missing row leaves them empty instead of holding earlier
		// values.
		comment = null;
		started = 0;
		timeSpent = null;
		Cursor c = getActivity().getContentResolver().query(uri, null, null, null, null);
		if (c.moveToFirst()) {
			timeSpent = c.getString(c.getColumnIndex("time_spent"));
			comment = c.getString(c.getColumnIndex("comment"));
			started = c.getLong(c.getColumnIndex("started"));
			// The views were created in onCreateDialog, which runs before onActivityCreated.
			durationEdit.setText(timeSpent);
			commentEdit.setText(comment);
			startedView.setValue(started);
			jiraId = c.getLong(c.getColumnIndex("jira_id"));
			issueId = c.getLong(c.getColumnIndex("issue_id"));
		}
		c.close();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.m_log_work);
		// No listener here; the real OK handler is attached once the dialog is shown.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);
		
		View v = getActivity().getLayoutInflater().inflate(R.layout.dlg_log_work_edit, null);
		builder.setView(v);

		commentEdit = (EditText) v.findViewById(R.id.log_work_comment);
		durationEdit = (EditText) v.findViewById(R.id.log_work_duration);
		startedView = (DateTimeTextView) v.findViewById(R.id.log_work_started);
		startedView.setTime(true);
		
		AlertDialog d = builder.create();
		// AlertDialog creates its buttons only when shown, so the OK handler has to be set from an
		// OnShowListener.
		d.setOnShowListener(new LogWorkShowListener(this, d));
		return d;
	}

	final void saveWorkLog(Dialog d) {
		ContentValues values = new ContentValues();

		Calendar cal = startedView.getValue();
		// When the picker holds no value, "started" is left out and the row keeps its stored time.
		if (cal != null) 
			values.put("started", cal.getTimeInMillis());
		values.put("time_spent", durationEdit.getText().toString());
		values.put("comment", commentEdit.getText().toString());

		getActivity().getContentResolver().update(uri, values, null, null);
		// The dismiss is explicit because the OK handler set on show replaces the automatic
		// dismiss.
		d.dismiss();
		
		if (jiraId > 0 && issueId > 0)
			new WorklogUpdateTask(getActivity(), workLogId, started, comment, timeSpent)
				.execute(issueId);
	}

	/**
	 * Rejects a blank duration, then requires the whole text to match the shared duration pattern;
	 * each failure shows its own toast. reset rebinds the shared matcher to this input before
	 * matching.
	 */
	final boolean validateDuration() {
		String duration = durationEdit.getText().toString();
		if (duration.trim().isEmpty()) {
			Toast.makeText(getActivity(), R.string.err_no_log_work_dur, Toast.LENGTH_SHORT).show();
			return false;
		}

		Matcher matcher = AppUtils.durationListMatcher;
		matcher.reset(duration);
		if (!matcher.matches()) {
			Toast.makeText(getActivity(), R.string.err_log_work_dur, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	
}
