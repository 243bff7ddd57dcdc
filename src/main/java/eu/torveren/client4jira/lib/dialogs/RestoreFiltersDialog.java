/*
 * Shows the hidden filters of one account as a multi-choice list, and RestoreFiltersClickListener
 * restores the checked ones. onCreateDialog builds the dialog around an adapter with no cursor
 * yet. onActivityCreated then reads account_id from the arguments and starts a loader, whose
 * cursor is swapped into that adapter.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.SqlUtils;

/**
 * Lists the hidden filters of an account and lets the user restore them
 */
public class RestoreFiltersDialog extends DialogFragment implements LoaderManager.LoaderCallbacks {
    private long accountId;
    private ListView filterList;
    SimpleCursorAdapter filterAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // The fragment needs an arguments bundle holding account_id, and accountId must be set
        // before initLoader, because onCreateLoader reads it.
        accountId = args.getLong("account_id");
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The adapter starts without a cursor and its rows appear once the loader delivers; the
        // multichoice row layout gives each row its check box.
        filterAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.select_dialog_multichoice,null, new String[] { "name", "description" }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_restore_filter, null);
        filterList = (ListView) view.findViewById(android.R.id.list);
        filterList.setAdapter(filterAdapter);
        builder.setTitle(R.string.m_restore_filters);
        builder.setPositiveButton(android.R.string.ok, new RestoreFiltersClickListener(this, view));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(getActivity(), FilterTable.CONTENT_URI, null, "account_id=? AND hidden=1", SqlUtils.idArgs(accountId), "name");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The callbacks use the raw LoaderCallbacks type, so data arrives as Object and is cast to
        // Cursor.
        swapFilterCursor(loader, (Cursor)data);
    }

    public void swapFilterCursor(Loader<Cursor> loader, Cursor cursor) {
        filterAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor on reset so the adapter no longer refers to a cursor the loader is
        // about to close.
        filterAdapter.swapCursor(null);
    }
}
