/*
 * Deletes one account row when a dialog button is clicked, then tells the Android backup service
 * that app data changed. The listener keeps the account list, the row id and an activity for the
 * backup manager. The clicked button index is not consulted. Any exception during the delete or
 * the backup notice is logged and shown through the account list's error message.
 */
package eu.torveren.client4jira;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.DialogInterface;

import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.SqlUtils;

class DeleteAccountListener implements DialogInterface.OnClickListener {

    final AccountList accountList;
    final long accountId;
    final Activity activity;

    DeleteAccountListener(AccountList accountList, long accountId, Activity activity) {
        this.accountList = accountList;
        this.accountId = accountId;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            accountList.getContentResolver().delete(AccountTable.CONTENT_URI,
                    "_id=?", SqlUtils.idArgs(accountId));
            // Only reached if the delete did not throw, so backup is told of a change only after
            // the delete call returned.
            BackupManager backupManager = new BackupManager(activity);
            backupManager.dataChanged();
        } catch (Exception e) {
            JiraLog.logThrowable(e);
            accountList.showErrorMessageResource(R.string.err_failed_to_delete_server);
        }
    }
}
