/*
 * Deletes every row of the issue table through the content resolver on a background thread, then
 * asks the Statistics screen to update itself on the UI thread once the delete has finished; null
 * selection and arguments make the delete match all rows.
 */
package eu.torveren.client4jira;

import android.os.AsyncTask;

class ClearStatisticsTask extends AsyncTask<Object, Object, Object> {

    final Statistics statistics;

    ClearStatisticsTask(Statistics statistics) {
        this.statistics = statistics;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        statistics.getContentResolver().delete(eu.torveren.client4jira.provider.IssueTable.CONTENT_URI, null, null);
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        statistics.update();
    }
}
