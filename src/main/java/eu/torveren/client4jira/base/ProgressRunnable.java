/*
 * Runnable, run on the UI thread by DrawerActivity.setProgressVisible, that shows one progress
 * indicator. With false it puts a spinner action view on the refresh item, and with true on the
 * reload-issue item. When the chosen item does not exist, it shows the window's indeterminate
 * progress bar.
 */
package eu.torveren.client4jira.base;

import eu.torveren.client4jira.R;

class ProgressRunnable implements Runnable {
    final DrawerActivity activity;
    final boolean showActionView;

    ProgressRunnable(final DrawerActivity activity, final boolean b) {
        this.activity = activity;
        this.showActionView = b;
    }

    @Override
    public void run() {
        if (!showActionView && activity.refreshMenuItem != null) {
            // R.layout.progress replaces the item's icon until HideProgressRunnable clears the
            // action view.
            activity.refreshMenuItem.setActionView(R.layout.progress);
            activity.refreshMenuItem.expandActionView();
        } else if (showActionView && activity.reloadIssueMenuItem != null) {
            activity.reloadIssueMenuItem.setActionView(R.layout.progress);
            activity.reloadIssueMenuItem.expandActionView();
        } else {
            activity.setProgressBarIndeterminateVisibility(true);
        }
    }
}
