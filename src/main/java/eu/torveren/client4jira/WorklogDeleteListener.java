/*
 * Handles the worklog delete confirmation dialog. The positive button deletes the worklog row
 * whose _ID is the id from the context menu. The neutral button also stores false in the
 * confirm-worklog-delete preference first. Any other button, such as negative, changes nothing.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.content.DialogInterface;
import android.provider.BaseColumns;
import android.widget.AdapterView;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.WorklogTable;

/**
 * Listens for the return value of delete request dialog.
 */
class WorklogDeleteListener implements DialogInterface.OnClickListener {

    final LogWork work;
    final Context context;
    final AdapterView.AdapterContextMenuInfo info;

    WorklogDeleteListener(LogWork logWork, Context context, AdapterView.AdapterContextMenuInfo info) {
        this.work = logWork;
        this.context = context;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                AppUtils.setBooleanPreference(context, R.string.pk_confirm_worklog_delete, false);
                // falls through: the worklog is deleted as well
            case DialogInterface.BUTTON_POSITIVE:
                // The id is passed as a selection argument for the placeholder rather than joined
                // into the SQL text, and info.id is the adapter row id of the item the menu was
                // opened on.
                work.getContentResolver().delete(WorklogTable.CONTENT_URI, BaseColumns._ID + "=?",
                        SqlUtils.idArgs(info.id));
                break;
        }
    }

}
