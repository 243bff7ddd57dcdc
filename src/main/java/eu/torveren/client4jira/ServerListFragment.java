/*
 * Lists the configured server accounts sorted by name and opens an account's detail screen when
 * one is clicked. Before opening it, the click handler reads the account's stored server version.
 * It shows an error if the version is missing or if its number before the first dot is below 5.
 * The long-press menu gets reload, edit and delete entries.
 */
package eu.torveren.client4jira;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.adapters.ServerVersionBinder;
import eu.torveren.client4jira.provider.AccountTable;

public class ServerListFragment extends BaseListFragment {

	@Override
	protected int getEmptyTextRes() {
		return R.string.no_data_servers;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Queries the single account row by its id; if no row is found, version stays null and the
		// missing-metadata error is shown.
		Cursor account = getActivity().getContentResolver().query(
				ContentUris.withAppendedId(AccountTable.CONTENT_URI, id),
				null, null, null, null);
		String version = null;
		if (account.moveToFirst()) {
			int idx = account
					.getColumnIndex("server_version");
			version = account.getString(idx);
		}
		account.close();
		boolean failed = version == null;
		if (failed) {
			((DrawerActivity) getActivity()).showError(
					R.string.err_no_server_metadata,
					getString(R.string.err_no_server_metadata_1));
		} else {
			boolean versionOk = version != null;
			if (versionOk) {
				// Only a version with a dot after at least one character is checked. For example,
				// "4.4.1" gives major 4 and the wrong-version error, while "6.0" gives 6 and opens
				// the editor. A version with no dot is let through.
				int idx = version.indexOf(".");
				if (idx > 0) {
					Integer major = Integer.parseInt(version.substring(0, idx));
					JiraLog.debug(new Object[] { "version ", major });
					versionOk = major >= 5;
				}
			}
			if (!versionOk) {
				((DrawerActivity) getActivity()).showError(
						R.string.err_wrong_server_version,
						getString(R.string.err_wrong_server_version_1));
			} else {
				Intent serverEditor = new Intent(getActivity(),
						AccountDetail.class);
				serverEditor.putExtra("account_id", id);
				startActivity(serverEditor);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater i = getActivity().getMenuInflater();
		i.inflate(R.menu.m_reload, menu);
		i.inflate(R.menu.mc_edit, menu);
		i.inflate(R.menu.mc_delete, menu);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// No projection or filter is given, and rows are sorted by name using the device locale's
		// collation.
		return new CursorLoader(getActivity(), AccountTable.CONTENT_URI, null,
				null, null, "name COLLATE LOCALIZED ASC");
	}

	@Override
	protected int getLoaderId() {
		return 10;
	}

	@Override
	protected SimpleCursorAdapter createAdapter() {
		// The adapter is created without a cursor; the columns listed in from are paired by
		// position with the two text views in to.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				getActivity(),
				android.R.layout.simple_list_item_2,
				null,
				new String[] { "name", "url",
						"server_version" }, new int[] {
						android.R.id.text1, android.R.id.text2 }, 0);
		// The binder is given text1, the view that shows the account name.
		adapter.setViewBinder(new ServerVersionBinder(getActivity(),
				android.R.id.text1));
		return adapter;
	}
}
