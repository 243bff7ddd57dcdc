/*
 * Handles the confirming click by starting a new DeleteAttachmentsTask; a new task is needed each
 * time because an AsyncTask runs only once.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;

class StatisticsDeleteAttachmentsListener implements DialogInterface.OnClickListener {

    final Statistics statistics;

    StatisticsDeleteAttachmentsListener(Statistics statistics) {
        this.statistics = statistics;
    }

    @Override
    public void onClick(DialogInterface di, int bId) {
        new DeleteAttachmentsTask(statistics).execute();
    }
}
