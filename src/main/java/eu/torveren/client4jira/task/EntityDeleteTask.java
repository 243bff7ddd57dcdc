/*
 * Removes the issue links of one filter, version or component from the local content provider on a
 * background thread, then broadcasts a data-refresh intent. The entity type given at construction
 * picks the link table and its id column. The id comes from the first execute argument.
 */
package eu.torveren.client4jira.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import eu.torveren.client4jira.provider.LinkFilterIssueContract;
import eu.torveren.client4jira.provider.LinkedIssueComponentTable;
import eu.torveren.client4jira.provider.LinkedIssueFixVersionTable;
import eu.torveren.client4jira.provider.SqlUtils;

public class EntityDeleteTask extends AsyncTask<Long, Void, Void> {

    private final Context context;
    private final EntityType entityType;

    public EntityDeleteTask(Context context, EntityType entityType) {
        this.context = context;
        this.entityType = entityType;
    }

    @Override
    protected Void doInBackground(Long... ids) {
        // Only ids[0] is read, so each execution clears the links of one entity and any extra ids
        // are ignored.
        switch (entityType) {
            case FILTER:
                context.getContentResolver().delete(LinkFilterIssueContract.CONTENT_URI,
                        "filter_id=?", SqlUtils.idArgs(ids[0]));
                break;
            case VERSION:
                context.getContentResolver().delete(LinkedIssueFixVersionTable.CONTENT_URI,
                        "version_id=?", SqlUtils.idArgs(ids[0]));
                break;
            case COMPONENT:
                context.getContentResolver().delete(LinkedIssueComponentTable.CONTENT_URI,
                        "component_id=?", SqlUtils.idArgs(ids[0]));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Sent on the main thread after the delete, whether or not any rows matched.
        Intent intent = new Intent("eu.torveren.client4jira.app.widget.DATA_REFRESHED");
        context.sendBroadcast(intent);
    }

}
