/*
 * Base for tasks that change an issue on the server. After the inherited completion handling, a
 * result of 0 starts an IssueRefreshTask on the same ids to fetch the updated issue, passing
 * refreshOnSuccess along.
 */
package eu.torveren.client4jira.task;

import android.content.Context;

public abstract class WriteTask extends IssueSyncTask {

    protected boolean refreshOnSuccess = false;

    protected WriteTask(Context context) {
        super(context, 1);
    }

    protected WriteTask(Context context, int icon) {
        super(context, icon);
    }

    @Override
    protected void onPostExecute(Integer aVoid) {
        super.onPostExecute(aVoid);

        if (aVoid == 0) {
            // if successful, retrieve updated entity
            (new IssueRefreshTask(getContext(), refreshOnSuccess)).execute(ids);
        }
    }

}
