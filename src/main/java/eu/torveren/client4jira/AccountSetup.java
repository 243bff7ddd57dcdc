/*
 * Collects a server URL, user name, password and display name, checks the URL's form, writes the
 * account row through the content resolver and runs RefreshServerInfoTask on it. The result
 * arrives through the overridden onTaskSucceeded, which hands the id back to the caller, or
 * through showError, which removes a row inserted on a screen opened without an account id. The id
 * is carried across recreation in the saved state.
 */
package eu.torveren.client4jira;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.RefreshServerInfoTask;

/**
 * Adds or edits a server account ("account_id"), optionally prefilled with a "SERVER" URL. Saving
 * stores the row and verifies it by refreshing the server info; on success the screen returns the
 * account id.
 */
public class AccountSetup extends DrawerActivity {

	private EditText urlInput;
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText nameInput;

	@Override
	protected Integer getContentLayoutRes() {
		return R.layout.account_setup;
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
		urlInput = (EditText) findViewById(R.id.account_setup_url);
		usernameInput = (EditText) findViewById(R.id.account_setup_username);
		passwordInput = (EditText) findViewById(R.id.account_setup_password);
		nameInput = (EditText) findViewById(R.id.account_setup_name);
		// The title follows accountId as it stands before any saved id below is restored.
		setTitle(accountId > 0 ? R.string.ttl_edit_server : R.string.m_new_server);
		if (savedInstanceState != null) {
			// After recreation only the id comes back; the fields are not reloaded from the
			// database, so text typed before the recreation is not overwritten.
			accountId = savedInstanceState.getLong("account_id");
		} else if (accountId > 0) {
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId),
					null, null, null, null);
			// With no matching row the fields stay empty.
			if (c.moveToFirst()) {
				urlInput.setText(c.getString(c.getColumnIndex("url")));
				usernameInput.setText(c.getString(c.getColumnIndex("username")));
				passwordInput.setText(c.getString(c.getColumnIndex("password")));
				nameInput.setText(c.getString(c.getColumnIndex("name")));
			}
			c.close();
		} else {
			// New account: the URL field starts with the SERVER extra, or empty when there is
			// none.
			urlInput.setText(getIntent().getStringExtra("SERVER"));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the id of a row inserted by an earlier save, so the next save updates that row
		// instead of inserting a second one.
		outState.putLong("account_id", accountId);
	}

	/**
	 * Save button: the URL needs a http or https scheme and a host.
	 */
	public void save(View button) {
		String url = urlInput.getText().toString().trim();
		Uri uri = Uri.parse(url);
		// Uri.parse of a text without a scheme, such as a bare host name, yields no host, so it is
		// rejected here, as is any scheme other than http or https.
		if (TextUtils.isEmpty(uri.getHost())
				|| !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
			showError(R.string.err_account_setup_url, url);
			return;
		}
		ContentValues values = new ContentValues();
		values.put("url", url);
		values.put("username", usernameInput.getText().toString().trim());
		// The password is stored untrimmed, so spaces at its ends count.
		values.put("password", passwordInput.getText().toString());
		values.put("name", nameInput.getText().toString().trim());
		if (accountId > 0) {
			getContentResolver().update(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId), values, null, null);
		} else {
			// The new row's id is the one the refresh task checks and the one onTaskSucceeded
			// returns.
			accountId = ContentUris.parseId(getContentResolver().insert(AccountTable.CONTENT_URI, values));
		}
		// The refresh reports back through onTaskSucceeded or showError.
		new RefreshServerInfoTask(this).execute(new Long[] { accountId });
	}

	@Override
	public void showError(int resId, String details) {
		// A new server (opened without an account id) whose first check fails leaves no row.
		if (accountId > 0 && getIntent().getLongExtra("account_id", 0) == 0) {
			getContentResolver().delete(AccountTable.CONTENT_URI, "_id=?", SqlUtils.idArgs(accountId));
			// Reset so the next save inserts a fresh row rather than updating the deleted one.
			accountId = 0;
		}
		super.showError(resId, details);
	}

	@Override
	public void onTaskSucceeded() {
		super.onTaskSucceeded();
		Intent data = new Intent();
		// The caller receives the saved account's id in the result.
		data.putExtra("account_id", accountId);
		setResult(RESULT_OK, data);
		finish();
	}
}
