/*
 * Forwards a click on the sound button to FilterNotificationsDialog.pickSound, which opens the
 * notification ringtone picker.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.view.View;

class SoundButtonClickListener implements View.OnClickListener {

	final FilterNotificationsDialog owner;

	SoundButtonClickListener(FilterNotificationsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View v) {
		owner.pickSound();
	}
}
