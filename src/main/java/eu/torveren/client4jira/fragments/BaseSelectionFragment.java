package eu.torveren.client4jira.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.support.v4.content.Loader;

import eu.torveren.client4jira.IssueView;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.Persistable;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.dialogs.SortByListener;
import eu.torveren.client4jira.provider.IssueTable;

import java.util.HashMap;
import java.util.Map;

/**
 * Generic class for list related Fragments
 */
public abstract class BaseSelectionFragment extends BaseListFragment implements SortByListener {
    /** Columns used by filters */
    protected static final String[] FILTER_COLUMNS = {
            "order_by", "local", "name"
    };

    /** The project id, 0 if no project was passed */
    protected long projectId;
    /**
     * Account id from the arguments; 0 means none was passed, and clicks then look up the issue's
     * own account and project.
     */
    protected long accountId;
    /** If true only filters where the user(meaning connected) with the server where updated are
        shown*/
    protected boolean filterUpdated = false;
    /** The current order by */
    protected String orderBy = "position_in_filter";
    /** An optional Persistable to store the filter conditions in */
    protected Persistable listener = null;
    /** The position of the currently selected item in the list view */
    protected int selectedPosition = -1;

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Invoke our generic version
        onCursorLoaded(cursorLoader, cursor);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Missing arguments leave the defaults, so 0 for both ids and filterUpdated false.
            projectId = getArguments().getLong("project_id", 0L);
            accountId = getArguments().getLong("account_id", 0L);
            filterUpdated = getArguments().getBoolean("filter_updated", false);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();

        // Let the subclass set up the hosting drawer activity
        if (getActivity() instanceof DrawerActivity) {
            onHostReady((DrawerActivity) getActivity());
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Used to limit displayed filters to only such that the logged in user has updated
            case R.id.m_filter_updated:
                // Toggling flips the flag before the loader restarts, so the reload already uses
                // the new filter state.
                filterUpdated = !filterUpdated;
                updateFilterMenuItem(item);
                // Update selectable resources with potentially new filter settings
                getLoaderManager().restartLoader(getLoaderId(), null, this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only notify the drawer activity if filters are supported
        if (supportsFilter()) {
            ((DrawerActivity) getActivity()).showProgress();
        }
    }

    /**
     * The menu item offers the opposite of the current state: when filtered it offers "all",
     * otherwise it offers "updated".
     */
    protected void updateFilterMenuItem(MenuItem item) {
        // Change icon and text to reflect the new state
        if (filterUpdated) {
            item.setIcon(android.R.drawable.ic_menu_more);
            item.setTitle(R.string.m_filter_all);
        } else {
            item.setIcon(R.drawable.ic_menu_goto);
            item.setTitle(R.string.m_filter_updated);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Bundle state = new Bundle();
        selectedPosition = position;
        state.putLong("id", id);

        // With no account context the ids come from the issue row itself. If that row is missing
        // the map is empty and get returns null, which throws when unboxed into putLong.
        if (accountId == 0L) {
            Map<String, Long> accountProjectIds = loadAccountProjectIds(id);

            state.putLong("account_id", accountProjectIds.get("account_id"));
            state.putLong("project_id", accountProjectIds.get("project_id"));
        } else {
            state.putLong("account_id", accountId);
            state.putLong("project_id", projectId);
        }

        // If a listener is available update it and be done
        if (listener != null) {
            // A Persistable host takes the state in place of a new IssueView being started.
            listener.saveState(state);
        } else {
            // Otherwise open the issue view with the right arguments
            Intent viewIssue = new Intent(getActivity(), IssueView.class);
            viewIssue.putExtras(state);
            startActivity(viewIssue);
        }
    }

    /**
     * Returns an empty map when no row matches the issue id. The cursor is closed on both paths,
     * but not if getLong throws.
     */
    protected Map<String, Long> loadAccountProjectIds(long issueId) {
        Cursor cursor = getActivity().getContentResolver().query(
                ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId),
                new String[] { "account_id", "project_id" },
                null, null, null);

        Map<String, Long> accountProjectIds = new HashMap<String, Long>();
        if (cursor.moveToFirst()) {
            accountProjectIds.put("account_id", cursor.getLong(0));
            accountProjectIds.put("project_id", cursor.getLong(1));
        }
        cursor.close();

        return accountProjectIds;
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {
        super.onCursorLoaded(cursorLoader, cursor);

        // Restore the selection if the listener asks for updated views
        JiraLog.debug("SELECTED ITEM: ", getSelectedItemPosition());
        // The selection is restored only for a dirty listener and a non-empty result. Otherwise it
        // is cleared, so a stale highlight does not point at a row that has moved.
        if ((listener != null) && listener.isDirty()
                && (cursor.getCount() > 0)) {
            selectInitialItem(false);
        } else {
            // Making sure the highlight is removed
            selectedPosition = -1;
            getListView().clearChoices();
            getListView().requestLayout();
        }
    }

    /** Performs the old selection as the new selection, if its now illegal take the last item */
    public void selectInitialItem(boolean forced) {
        // Select the old position, if lower(if items where removed) select the last one
        try {
            // The old position is kept so that a selection is only posted when the clamping
            // changed it, unless forced.
            int oldPosition = selectedPosition;
            int adpterCount = getListView().getAdapter().getCount();

            // If old selection is >= amount of items shorten
            if (adpterCount <= selectedPosition) {
                // The selection is clamped to the last row when rows were removed. For example,
                // position 7 with 5 rows becomes 4.
                selectedPosition = adpterCount - 1;
            } else
                // If it used to be empty select the first item
                if (selectedPosition == -1) {
                    // -1 means nothing selected, so with rows present the first row is chosen.
                    selectedPosition = 0;
                }

            JiraLog.debug("INIT SELECTION ", adpterCount, " selected ", selectedPosition,
                " old ", oldPosition);

            // An empty list resets to no selection and posts nothing.
            if (adpterCount == 0) {
                selectedPosition = -1;
            } else
                // Make the appropriate selection, if there are items to select
                if (adpterCount > 0) {
                    if (forced || (selectedPosition != oldPosition)) {
                        // Post the selection to the main thread
                        final Handler handler = new Handler(Looper.getMainLooper());
                        // Posted to the main looper so the selection and synthetic click run on
                        // the UI thread after the current layout pass.
                        handler.post(new SelectPositionRunnable(this));
                    }
                }
        } catch (Exception e) {
            // Any failure, for example a missing list view or adapter, is only logged so a
            // lifecycle callback cannot crash.
            JiraLog.errorWithThrowable("Failed to make initial selection in list", e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // If the activity implements Persistable register it as the current listener
        if (activity instanceof Persistable) {
            listener = (Persistable) activity;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        // If the listener signals views should be updated trigger that
        if ((listener != null) && listener.isDirty()) {
            // Forced, so a dirty listener gets the click again on resume even when the position is
            // unchanged.
            selectInitialItem(true);
        }
    }

    /** Whether the hosting drawer activity should be notified when the options menu is created */
    protected abstract boolean supportsFilter();

    /**
     * Called by {@link #onStart()} when the hosting activity is an instance of {@link DrawerActivity}
     * @param host - The activity hosting the fragment
     */
    public abstract void onHostReady(DrawerActivity host);
}
