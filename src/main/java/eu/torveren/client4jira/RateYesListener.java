package eu.torveren.client4jira;

import android.content.DialogInterface;

import eu.torveren.client4jira.lib.AppUtils;

/**
 * Agreeing to rate goes the way of the drawer's rate entry, which also marks the app as rated.
 */
class RateYesListener implements DialogInterface.OnClickListener {

    final AccountList accountList;

    RateYesListener(AccountList accountList) {
        this.accountList = accountList;
    }

    /**
     * The button index is not read, so any button wired to this listener counts as a yes.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        accountList.provider.trackEvent(accountList, "Interaction", "rate", "yes");
        AppUtils.markAppRated(accountList);
    }
}
