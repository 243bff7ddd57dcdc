/*
 * Postpones the rating prompt: it logs a "later" event, raises the stored launch threshold and
 * clears the hint flag for the given key, then saves with apply, which writes asynchronously.
 */
package eu.torveren.client4jira;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class RateLaterListener implements android.content.DialogInterface.OnClickListener {
	final String hintKey;
	final AccountList accountList;

	RateLaterListener(final AccountList accountList, final String hintKey) {
		this.accountList = accountList;
		this.hintKey = hintKey;
	}

	@Override
	public void onClick( DialogInterface d, int which ) {
		accountList.provider.trackEvent(accountList, "Interaction", "rate", "later");
		SharedPreferences sp = accountList.getSharedPreferences();
		final String thresholdKey = accountList.getString( R.string.pk_rate_launch_threshold );
		// The threshold defaults to 15 when unset, so the first postponement stores 30 and the
		// next one 45.
		int threshold = sp.getInt( thresholdKey, 15 );
		threshold += 15;
		SharedPreferences.Editor edt = sp.edit();
		edt.putInt( thresholdKey, threshold );
		edt.remove( "SHOW_HINT_" + hintKey );
		edt.apply();
	}
}
