/*
 * Fetches an activity stream in the background through a JiraSyncer and turns the outcome into a
 * status code: 0 when the sync finishes, 2 when it throws. The string parameters passed to execute
 * go straight to the syncer, together with the inherited account id and the project and issue ids
 * held here.
 */
package eu.torveren.client4jira.task;

import android.app.Activity;
import android.content.OperationApplicationException;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.AbstractJsonTask;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraSyncer;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ActivityStreamTask extends AbstractJsonTask<String> {

    private Long projectId;
    private Long issueId;

    public ActivityStreamTask(Activity parentActivity, Long id) {
        super(parentActivity, id);
    }

    @Override
    protected Integer doInBackground(String... params) {
        return fetchActivityStream(params);
    }

    /**
     * Each of the three caught exceptions ends the task with 2. The first two go through
     * syncError, while a parser failure is only logged.
     */
    protected Integer fetchActivityStream(String... values) {
        JiraSyncer syncer = new JiraSyncer();

        try {
            syncer.syncActivityStream(getContext(), accountId, projectId, issueId, values);
        } catch (OperationApplicationException e) {
            syncError(e);
            return 2;
        } catch (IOException e) {
            syncError(e);
            return 2;
        } catch (XmlPullParserException e) {
            JiraLog.errorWithThrowable("Failed to get Activity Stream", e);
            return 2;
        }

        return 0;
    }

    @Override
    protected int getErrorMessageId() {
        return R.string.err_fetch_activity_stream;
    }

    public void setProjectId(long value) {
        projectId = value;
    }

}
