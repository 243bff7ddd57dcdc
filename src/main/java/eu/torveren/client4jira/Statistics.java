/*
 * Shows local storage statistics: row counts for issues, comments and attachments from the content
 * provider, plus the total bytes in the attachment cache directory. The figures are recomputed on
 * every resume, so they reflect any changes made while the screen was hidden. The two clear
 * actions only open confirmation dialogs, and the actual deletion is left to the listener attached
 * to the yes button.
 */
package eu.torveren.client4jira;

import android.app.AlertDialog;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.AttachmentTable;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.SqlUtils;

import java.io.File;

public class Statistics extends DrawerActivity {

	@Override
	protected Integer getContentLayoutRes() {
		return R.layout.statistics;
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
	protected void onResume() {
		super.onResume();
		update();
	}

	final void update() {
		updateCount(IssueTable.CONTENT_URI, R.id.stats_issues_value);
		updateCount(CommentTable.CONTENT_URI, R.id.stats_comments_value);
		updateCount(AttachmentTable.CONTENT_URI, R.id.stats_attachments_value);
		updateAttachmentsSize();
	}

	private void updateCount(Uri uri, int id) {
		// Only the ID column is requested, since just the number of rows is needed.
		Cursor c = getContentResolver().query(uri, SqlUtils.PROJECTION_ID, null, null, null);
		int count = c.getCount();
		((TextView) findViewById(id)).setText(String.valueOf(count));
		c.close();
	}

	private void updateAttachmentsSize() {
		Long size = computeDirectorySize(AppUtils.getAttachmentCacheDir(this));
		((TextView) findViewById(R.id.stats_attachments_size_value)).setText(Formatter.formatFileSize(this, size));
	}

	/**
	 * Adds up file lengths recursively through subdirectories. A null directory, or one whose
	 * listing fails, contributes 0. For example, a 100-byte file plus a subfolder holding a
	 * 50-byte file gives 150.
	 */
	private Long computeDirectorySize(File file) {
		Long result = new Long(0L);
		File[] files;
		if (file != null && (files = file.listFiles()) != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					result += computeDirectorySize(f);
				} else {
					result += f.length();
				}
			}
		}
		return result;
	}

	public void clearAll(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pt_ui_clear_issues)
				.setMessage(R.string.pt_ui_clear_issues_confirm)
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new StatisticsClearListener(this))
				.setNegativeButton(android.R.string.no, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void clearAttachments(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pt_ui_clear_attachments)
				.setMessage(R.string.pt_ui_clear_attachments_confirm)
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes, new StatisticsDeleteAttachmentsListener(this))
				.setNegativeButton(android.R.string.no, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

}
