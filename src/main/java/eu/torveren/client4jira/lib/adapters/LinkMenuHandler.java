/*
 * Handles the delete entry of the issue-link context menu. A stored preference, true by default,
 * decides whether a confirmation dialog is shown first. Yes deletes through LinkDeleteListener,
 * "always" through LinkNeverAskListener, which also turns the dialog off; with the dialog off,
 * DeleteLinkTask runs at once.
 */
package eu.torveren.client4jira.lib.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.task.DeleteLinkTask;

public class LinkMenuHandler extends ContextMenuHandler {

	public LinkMenuHandler(Activity owner) {
		super(owner);
	}

	@Override
	protected int getTitleRes() {
		return R.string.ttl_issue_link;
	}

	@Override
	protected int[] getMenuResIds() {
		return new int[] { R.menu.mc_delete_link };
	}

	@Override
	public boolean onMenuItemSelected(final Context context, MenuItem item,
			final Long linkId) {
		// False for any other item id, which tells the caller the click was not handled here.
		boolean managed = false;

		switch (item.getItemId()) {
		case R.id.m_delete_link:

			final SharedPreferences sharedPref = AppUtils
					.getDefaultPreferences(activity);
			final String neverCheckKey = context
					.getString(R.string.pk_confirm_link_delete);

			// A missing preference reads as true, so the dialog is shown until the user picks
			// "always".
			if (sharedPref.getBoolean(neverCheckKey, true)) {
				AlertDialog ad = new AlertDialog.Builder(context)
						.setCancelable(true)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.ttl_confirm)
						.setMessage(R.string.ttl_confirm_delete_link)
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes,
								new LinkDeleteListener(this, context, linkId))
						.setNeutralButton(R.string.always,
								new LinkNeverAskListener(this, sharedPref,
										neverCheckKey, context, linkId))
						.create();
				ad.show();
			} else {
				// With confirmation off, the link id from the menu and the handler's selectedId go
				// straight to the task.
				new DeleteLinkTask(context, selectedId).execute(linkId);
			}
			// Counted as handled even while the dialog is still open.
			managed = true;
			break;
		}
		return managed;

	}

}
