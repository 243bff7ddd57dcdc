/*
 * Dialog click handler that, whichever button is pressed, passes its AccountList to
 * AppUtils.markAppRated; the dialog and button index are not read.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;

import eu.torveren.client4jira.lib.AppUtils;

class AccountDeleteListener implements DialogInterface.OnClickListener {
    
    final AccountList list;
    
    AccountDeleteListener(AccountList accountList) {
        this.list = accountList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppUtils.markAppRated(list);
    }
    
}
