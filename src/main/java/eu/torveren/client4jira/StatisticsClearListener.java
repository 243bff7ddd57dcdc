/*
 * Handles the confirming click by starting a new ClearStatisticsTask, so the issue rows are
 * deleted off the UI thread.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;

class StatisticsClearListener implements DialogInterface.OnClickListener {

    final Statistics statistics;

    StatisticsClearListener(Statistics statistics) {
        this.statistics = statistics;
    }

    @Override
    public void onClick(DialogInterface di, int bId) {
        new ClearStatisticsTask(statistics).execute();
    }
}
