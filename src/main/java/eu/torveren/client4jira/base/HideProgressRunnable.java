/*
 * Runnable posted by DrawerActivity.hideProgress. It undoes every indicator ProgressRunnable can
 * show: the window progress bar and the spinner action views on the refresh and reload-issue
 * items. It also stops the swipe-refresh animation of the fragment tagged "list".
 */
package eu.torveren.client4jira.base;

import android.support.v4.app.Fragment;

import eu.torveren.client4jira.lib.RefreshableFragment;

class HideProgressRunnable implements Runnable {
    final DrawerActivity activity;

    HideProgressRunnable(DrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.setProgressBarIndeterminateVisibility(false);
        if (activity.refreshMenuItem != null) {
            activity.refreshMenuItem.collapseActionView();
            // Removing the action view brings back the item's plain menu icon in place of the
            // progress layout.
            activity.refreshMenuItem.setActionView(null);
        }
        if (activity.reloadIssueMenuItem != null) {
            activity.reloadIssueMenuItem.collapseActionView();
            activity.reloadIssueMenuItem.setActionView(null);
        }
        // Only a fragment added with the tag "list" is reached; other fragments keep their
        // refreshing state.
        final Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("list");
        if (fragment != null && fragment instanceof RefreshableFragment) {
            ((RefreshableFragment) fragment).setRefreshing(false);
        }
    }
}
