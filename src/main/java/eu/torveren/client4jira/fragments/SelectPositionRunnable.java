/*
 * BaseSelectionFragment posts this to the main looper to move the list to its selectedPosition and
 * fire a synthetic item click. The fragment's normal onListItemClick path then handles the
 * restored selection.
 */
package eu.torveren.client4jira.fragments;

import eu.torveren.client4jira.lib.JiraLog;

/** Selects the stored position and performs a synthetic click on it */
class SelectPositionRunnable implements Runnable {
    final BaseSelectionFragment fragment;

    SelectPositionRunnable(BaseSelectionFragment base) {
        fragment = base;
    }

    @Override
    public void run() {
        try {
            fragment.setSelection(fragment.selectedPosition);
            long selectedItem = fragment.getListView().getAdapter()
                    .getItemId(fragment.selectedPosition);
            // Make a synthetic click
            fragment.getListView().performItemClick(
                    fragment.getListView().getAdapter().getView(fragment.selectedPosition, null,
                            null), fragment.selectedPosition, selectedItem);
        } catch (Exception e) {
            // An invalid position such as -1 or past the end is logged here instead of
            // propagating.
            JiraLog.errorWithThrowable("Failed to set selection", e);
        }
    }
}
