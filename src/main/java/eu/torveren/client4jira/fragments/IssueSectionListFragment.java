package eu.torveren.client4jira.fragments;

import android.os.Bundle;
import android.view.MenuItem;

import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.lib.adapters.ContextMenuHandler;

/**
 * Base of the per-issue tabs: holds the issue id of the "id" argument and hands the list's context
 * menu to the section's ContextMenuHandler, if it has one.
 */
public abstract class IssueSectionListFragment extends BaseListFragment {
    protected Long issueId;
    private ContextMenuHandler contextMenuHandler;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set before super, which creates the adapter and the loader that read it.
        issueId = getArguments().getLong("id");
        super.onActivityCreated(savedInstanceState);
        // This comes after super, when the list view exists.
        contextMenuHandler = createContextMenuListener();
        if (contextMenuHandler != null) {
            getListView().setOnCreateContextMenuListener(contextMenuHandler);
        }
    }

    /**
     * Sections with row actions return their handler; null keeps the list without a menu.
     */
    public ContextMenuHandler createContextMenuListener() {
        return null;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The section's handler goes first; if it returns false, the base class handles the item.
        return (contextMenuHandler != null
                && contextMenuHandler.handleMenuItem(getActivity(), item, issueId))
                || super.onContextItemSelected(item);
    }
}
