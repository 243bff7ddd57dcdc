/*
 * Keeps the user's comment templates in CommentTemplateTable and shows them, newest first, in a
 * list. Adding and the context menu's edit both open one text dialog, whose OK button leads to
 * onTemplateDialogClick. The dialog's target row and input field are held in fields between those
 * two steps. The adapter does not watch the table, so every write is followed by a fresh query.
 */
package eu.torveren.client4jira;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.provider.CommentTemplateTable;
import eu.torveren.client4jira.provider.SqlUtils;

/**
 * Lists the stored comment templates; the add button writes a new one in a dialog, and the context
 * menu edits or deletes one.
 */
public class CommentTemplates extends DrawerActivity {

	private SimpleCursorAdapter adapter;
	private EditText templateInput;
	/**
	 * Row edited in the dialog; 0 for a new template.
	 */
	private long editedId;

	@Override
	protected Integer getContentLayoutRes() {
		return R.layout.comment_templates;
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
		setTitle(R.string.ttl_comment_templates);
		ListView list = (ListView) findViewById(R.id.comment_templates_list);
		// Starts without a cursor. Flag 0 registers no content observer, which is why refreshList
		// is called after each write.
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[] { "comment" }, new int[] { android.R.id.text1 }, 0);
		list.setAdapter(adapter);
		list.setEmptyView(findViewById(R.id.comment_templates_empty));
		// A long press on a row opens the edit and delete menu built below.
		registerForContextMenu(list);
		refreshList();
	}

	@Override
	protected void onDestroy() {
		// changeCursor closes the previous cursor, so the last query is released with the screen.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	private void refreshList() {
		// Sorted by the updated time, so a template that has just been edited moves to the top.
		adapter.changeCursor(getContentResolver().query(CommentTemplateTable.CONTENT_URI, null, null, null, "updated DESC"));
	}

	public void addTemplate(View button) {
		showTemplateDialog(0L, null);
	}

	private void showTemplateDialog(long id, CharSequence text) {
		// Both fields are overwritten for each dialog, so only the latest dialog's row and text
		// are saved.
		editedId = id;
		templateInput = new EditText(this);
		templateInput.setText(text);
		new AlertDialog.Builder(this)
				.setTitle(R.string.ttl_comment_template)
				.setView(templateInput)
				.setPositiveButton(android.R.string.ok, new CommentTemplatesClickListener(this))
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Saves the dialog's text into the edited template, or adds it when new; empty text is ignored.
	 */
	final void onTemplateDialogClick() {
		String comment = templateInput.getText().toString();
		// Whitespace-only text is ignored, but text that is kept is saved untrimmed.
		if (!comment.trim().isEmpty()) {
			ContentValues values = new ContentValues();
			values.put("comment", comment);
			values.put("updated", System.currentTimeMillis());
			if (editedId > 0) {
				getContentResolver().update(ContentUris.withAppendedId(CommentTemplateTable.CONTENT_URI, editedId), values, null, null);
			} else {
				getContentResolver().insert(CommentTemplateTable.CONTENT_URI, values);
			}
			refreshList();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.mc_edit, menu);
		getMenuInflater().inflate(R.menu.mc_delete, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.m_edit:
				// The dialog starts from the text shown in the pressed row. info.id is the row's
				// _id as given by the cursor adapter.
				showTemplateDialog(info.id, ((TextView) info.targetView.findViewById(android.R.id.text1)).getText());
				return true;
			case R.id.m_delete:
				// the provider's delete goes by the selection only, not by a row URI
				getContentResolver().delete(CommentTemplateTable.CONTENT_URI, "_id=?", SqlUtils.idArgs(info.id));
				// Reload so the deleted row disappears from the list.
				refreshList();
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
}
