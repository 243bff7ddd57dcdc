/*
 * Base list fragment that joins a cursor loader to a list adapter which subclasses build. When the
 * activity is created, it sets the empty text, creates the adapter, hides the list and starts the
 * loader under the subclass's id. When a cursor arrives, the adapter takes it. The host activity
 * is told the row count and that loading finished, if it implements the listener interfaces. Then
 * the list is shown. A subclass that also implements the swipe-refresh listener gets
 * swipe-to-refresh wired to itself.
 */
package eu.torveren.client4jira.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.SimpleCursorAdapter;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.CountListener;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.ProgressListener;
import eu.torveren.client4jira.lib.RefreshableFragment;

public abstract class BaseListFragment extends RefreshableFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    protected SimpleCursorAdapter adapter;

    @SuppressWarnings("unchecked")
    @SuppressLint("InlinedApi")
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor data) {
        // Every loaded cursor goes through the public onCursorLoaded, which subclasses can
        // override without touching the loader callback.
        onCursorLoaded(loader, data);
    }

    protected int getEmptyTextRes() {
        return R.string.no_data;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(getEmptyTextRes()));
        setHasOptionsMenu(true);
        // The adapter must exist before initLoader is called. A loader that already holds data can
        // deliver it at once, and onCursorLoaded calls swapCursor on adapter.
        adapter = createAdapter();
        setListAdapter(adapter);
        // The list stays hidden until the first cursor reaches onCursorLoaded, which shows it.
        setListShown(false);
        getLoaderManager().initLoader(getLoaderId(), null, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }

        registerForContextMenu(getListView());

        // Swipe refresh is turned on only when the concrete subclass itself implements the refresh
        // listener. In that case the fragment becomes its own listener.
        if (this instanceof SwipeRefreshLayout.OnRefreshListener) {
            JiraLog.verbose("Swipe Refresh enabled");
            setSwipeRefreshEnabled(true);
            setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) this);
        }
    }

    protected boolean notifiesActivity() {
        return true;
    }

    protected abstract int getLoaderId();

    protected abstract SimpleCursorAdapter createAdapter();

    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The row count is sent only when notifiesActivity allows it and the activity is a
        // ProgressListener. CountListener is told whatever notifiesActivity returns. data must be
        // non-null in the first case, because getCount is called on it.
        if (notifiesActivity() && (getActivity() instanceof ProgressListener)) {
            ((ProgressListener) getActivity()).onProgress(data.getCount());
        }
        if (getActivity() instanceof CountListener) {
            ((CountListener) getActivity()).onDataLoaded();
        }
        // The list animates in only while the fragment is resumed. Before that, for example during
        // restoration, it appears without animation.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the adapter's reference to the cursor the loader is releasing, so the list stops
        // reading from it.
        adapter.swapCursor(null);
    }

    public SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity());
    }
}
