/*
 * Handles the No answer to the rating prompt by sending an Interaction/rate/no analytics event and
 * storing true under the rated preference key.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class RateNoListener implements DialogInterface.OnClickListener {

    final AccountList accountList;

    RateNoListener(AccountList accountList) {
        this.accountList = accountList;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        accountList.provider.trackEvent(accountList, "Interaction", "rate", "no");
        SharedPreferences sp = accountList.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(accountList.getString(R.string.pk_rated), true);
        // apply writes to disk asynchronously, so the click handler does not block the UI thread.
        editor.apply();
    }
}
