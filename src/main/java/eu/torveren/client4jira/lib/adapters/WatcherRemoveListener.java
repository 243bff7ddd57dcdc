/*
 * Handles the "always" button of the watcher removal dialog: it turns off the confirmation
 * preference, then removes this watcher.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import eu.torveren.client4jira.task.WatcherRemoveTask;

class WatcherRemoveListener implements DialogInterface.OnClickListener {

	final WatcherMenuHandler owner;
	final SharedPreferences preferences;
	final String confirmKey;
	final Context context;
	final Long watcherId;

	WatcherRemoveListener(WatcherMenuHandler owner,
			SharedPreferences preferences, String confirmKey,
			Context context, Long watcherId) {
		this.owner = owner;
		this.preferences = preferences;
		this.confirmKey = confirmKey;
		this.context = context;
		this.watcherId = watcherId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Stores false under the key WatcherMenuHandler reads, so later removals skip the dialog.
		final Editor ed = preferences.edit();
		// apply() changes the in-memory value at once and saves to disk in the background.
		ed.putBoolean(confirmKey, false);
		ed.apply();
		// Uses the handler's selectedId as it is when the button is pressed, with the watcher id
		// captured when the dialog was built.
		new WatcherRemoveTask(context, owner.selectedId).execute(watcherId);
	}
}
