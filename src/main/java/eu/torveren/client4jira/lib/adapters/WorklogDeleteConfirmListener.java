/*
 * Turns the worklog delete dialog's buttons into actions. Negative does nothing and positive goes
 * on to confirmDeleteWorklog. Neutral first stores false under the confirmation preference and
 * then does the same as positive.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.content.DialogInterface;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;

class WorklogDeleteConfirmListener implements DialogInterface.OnClickListener {
    final WorklogMenuHandler menu;
    final Context context;
    final Long worklogId;

    WorklogDeleteConfirmListener(WorklogMenuHandler menu_, Context context_, Long worklogId_) {
        menu = menu_;
        context = context_;
        worklogId = worklogId_;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                // stay here
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                // Storing false makes later deletes skip this dialog. The missing break is what
                // carries neutral on into the delete below.
                AppUtils.setBooleanPreference(menu.activity, R.string.pk_confirm_worklog_delete, false);
                // fall through to proceed with operation
            case DialogInterface.BUTTON_POSITIVE:
                // The row id is taken from the handler's selectedId at click time.
                menu.confirmDeleteWorklog(context, worklogId, menu.selectedId);
        }
    }
}
