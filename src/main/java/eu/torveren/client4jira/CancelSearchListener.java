/*
 * Click handler that cancels the running sync for the search's filter id, if SyncManager reports
 * one, and then tells the JqlSearch the search was cancelled.
 */
package eu.torveren.client4jira;

import android.view.View;

import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.reload.SyncManager;

class CancelSearchListener implements View.OnClickListener {
    
    final JqlSearch search;

    /**
     * @param jqlSearch
     */
    CancelSearchListener(JqlSearch jqlSearch) {
        search = jqlSearch;
    }

    @Override
    public void onClick(View v) {
        if (SyncManager.isFilterSyncing(search.filterId)) {
            JiraLog.debugTagged("JQL", "Cancelling ", search.filterId);
            SyncManager.cancelFilter(search.filterId);
        }
        // Runs whether or not a sync was running.
        search.onSearchCancelled();
    }
    
}
