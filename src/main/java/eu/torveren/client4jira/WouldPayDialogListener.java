/*
 * When the would-pay question is confirmed, sends an analytics event with the index read from the
 * choice listener. It then marks the question answered in preferences and shows a long toast.
 */
package eu.torveren.client4jira;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import eu.torveren.client4jira.lib.AppUtils;

class WouldPayDialogListener implements android.content.DialogInterface.OnClickListener {
	final IssueList issueList;
	final WouldPayChoiceListener choiceListener;
	final SharedPreferences preferences;
	final Context context;
	
	WouldPayDialogListener( final IssueList issueList,
			final WouldPayChoiceListener choiceListener,
			final SharedPreferences preferences,
			final Context context) {
		this.issueList = issueList;
		this.choiceListener = choiceListener;
		this.preferences = preferences;
		this.context = context;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The label is "reply_" plus the index; for example, the third option gives reply_2, and
		// with no click it is reply_0.
		AppUtils.getAnalyticsTracker().trackEvent(
				issueList,
				"Question",
				"WouldPay",
				"reply_" + String.valueOf( choiceListener.selectedIndex ) );
		// commit writes synchronously, so the answered flag is stored before the toast is shown.
		preferences.edit().putBoolean( "would_pay_answered", true ).commit();
		Toast.makeText( context, R.string.would_pay_message,
				Toast.LENGTH_LONG )
				.show();
				
	}
}
