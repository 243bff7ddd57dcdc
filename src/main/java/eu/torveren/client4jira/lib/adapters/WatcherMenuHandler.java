/*
 * Handles the remove-watcher context menu entry. A stored preference, true by default, decides
 * whether a confirmation dialog is shown. Yes goes to SendConfirmListener and "always" to
 * WatcherRemoveListener, which also turns the dialog off; with the dialog off, WatcherRemoveTask
 * runs at once with selectedId and the watcher id.
 */
package eu.torveren.client4jira.lib.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.MenuItem;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.task.WatcherRemoveTask;

public class WatcherMenuHandler extends ContextMenuHandler {

	public WatcherMenuHandler(Activity owner) {
		super(owner);
	}

	@Override
	protected int getTitleRes() {
		return R.string.watchers;
	}

	@Override
	protected int[] getMenuResIds() {
		return new int[] { R.menu.mc_delete_watcher };
	}

	@Override
	protected boolean onMenuItemSelected(final Context context, MenuItem item,
			final Long watcherId) {
		// False for any other item id, which tells the caller the click was not handled here.
		boolean managed = false;

		switch (item.getItemId()) {
		case R.id.mc_delete_watcher:

			final SharedPreferences sharedPref = AppUtils
					.getDefaultPreferences(activity);
			final String neverCheckKey = context
					.getString(R.string.pk_confirm_watcher_remove);

			// A missing preference reads as true, so the dialog is shown until "always" is chosen
			// once.
			if (sharedPref.getBoolean(neverCheckKey, true)) {
				AlertDialog ad = new AlertDialog.Builder(context)
						.setCancelable(true)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.ttl_confirm)
						.setMessage(R.string.ttl_confirm_delete_watcher)
						.setNegativeButton(android.R.string.no, null)
						.setPositiveButton(android.R.string.yes,
								new SendConfirmListener(this, context, watcherId))
						.setNeutralButton(R.string.always,
								new WatcherRemoveListener(this, sharedPref,
										neverCheckKey, context, watcherId))
						.create();
				ad.show();
			} else {
				// With confirmation off, the task runs at once with the handler's selectedId and
				// the watcher id from the menu.
				new WatcherRemoveTask(context, selectedId).execute(watcherId);
			}

			// Counted as handled even while the dialog is still open.
			managed = true;
			break;
		}
		return managed;
	}

}
