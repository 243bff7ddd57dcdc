/*
 * Deletes an issue link when the positive button of LinkMenuHandler's confirmation dialog is
 * pressed.
 */
package eu.torveren.client4jira.lib.adapters;

import android.content.Context;
import android.content.DialogInterface;

import eu.torveren.client4jira.task.DeleteLinkTask;

class LinkDeleteListener implements DialogInterface.OnClickListener {

	final LinkMenuHandler owner;
	final Context context;
	final Long linkId;

	LinkDeleteListener(LinkMenuHandler owner, Context context, Long linkId) {
		this.owner = owner;
		this.context = context;
		this.linkId = linkId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button id is not checked, since this listener is only attached to the positive
		// button; the task gets the handler's selectedId and the link id.
		new DeleteLinkTask(context, owner.selectedId).execute(linkId);
	}

}
