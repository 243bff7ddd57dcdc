package eu.torveren.client4jira.lib.adapters;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter.ViewBinder;
import android.widget.TextView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.provider.IssueField;

/**
 * Always returns true and casts to TextView. It must be the only binder on the item layout.
 */
public class IssueLinkViewBinder implements ViewBinder {

	private final Long issueId;

	public IssueLinkViewBinder(long issueId) {
		this.issueId = issueId;
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Columns are chosen by link direction. When outward_issue equals this issue, the inward
		// side is shown, and the reverse otherwise.
		TextView tv = (TextView) view;
		// if this field is equal issue - it means it an outward link
		boolean isOutward = cursor.getLong(cursor
				.getColumnIndex("outward_issue")) == issueId;
		// it always should be fine to check the view id that way
		// this binder cannot be used for any other element in item view
		int viewId = view.getId();
		if (viewId == android.R.id.text1) {
			tv.setText(isOutward ? cursor.getString(cursor
					.getColumnIndex("inward_label")) : cursor
					.getString(cursor.getColumnIndex("outward_label")));
		} else if (viewId == android.R.id.text2) {
			tv.setText(isOutward ? cursor.getString(cursor
					.getColumnIndex("inward_key")) : cursor
					.getString(cursor.getColumnIndex("outward_key")));
		} else if (viewId == R.id.issue_summary) {
			tv.setText(isOutward ? cursor.getString(cursor
					.getColumnIndex("inward_summary")) : cursor
					.getString(cursor.getColumnIndex("outward_summary")));
		} else if (viewId == R.id.issue_status) {
			tv.setText(isOutward ? 
					cursor.getString(cursor.getColumnIndex(
							IssueField.STATUS_INWARD.toLowerName())):
					cursor.getString(cursor.getColumnIndex(
							IssueField.STATUS.toLowerName())));
		}
		return true;
	}

}
