package eu.torveren.client4jira.lib;

import android.content.Context;
import android.content.DialogInterface;

import eu.torveren.client4jira.task.EntityType;

/**
 * "Yes" of the remove-issues question: drops the issue links of the filter, version or component.
 */
class RemoveIssuesListener implements DialogInterface.OnClickListener {
    final Context context;
    final EntityType type;
    final long id;

    RemoveIssuesListener(Context context, EntityType type, long id) {
        this.context = context;
        this.type = type;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is ignored, so attach this only to the confirming button. type and id select whose
        // issue links are dropped.
        AppUtils.removeIssues(context, type, id);
    }
}
