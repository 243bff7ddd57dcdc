/*
 * Handles the "always" button of the link delete dialog: it stores false under the confirmation
 * key so later deletes skip the dialog, then deletes this link.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import eu.torveren.client4jira.task.DeleteLinkTask;

class LinkNeverAskListener implements DialogInterface.OnClickListener {

	final LinkMenuHandler owner;
	final SharedPreferences preferences;
	final String confirmKey;
	final Context context;
	final Long linkId;

	LinkNeverAskListener(LinkMenuHandler owner,
			SharedPreferences preferences, String confirmKey,
			Context context, Long linkId) {
		this.owner = owner;
		this.preferences = preferences;
		this.confirmKey = confirmKey;
		this.context = context;
		this.linkId = linkId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Writes the same key LinkMenuHandler reads, so the next delete goes straight to the task.
		final Editor ed = preferences.edit();
		ed.putBoolean(confirmKey, false);
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		ed.apply();
		new DeleteLinkTask(context, owner.selectedId).execute(linkId);
	}
}
