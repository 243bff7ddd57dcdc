/*
 * On OK, writes the notification settings held by FilterNotificationsDialog back to its filter
 * row. When the dialog's notificationId is 0, a new id is taken as one more than the largest
 * notification_id across all filter rows and stored in the dialog. For example, a maximum of 3
 * gives 4, and a table whose maximum is null gives 1, since getInt reads that null as 0.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;

import eu.torveren.client4jira.provider.FilterTable;

class FilterOkClickListener implements DialogInterface.OnClickListener {

	final FilterNotificationsDialog owner;

	FilterOkClickListener(FilterNotificationsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (owner.notificationId == 0) {
			Cursor c = owner.getActivity().getContentResolver().query(FilterTable.CONTENT_URI, 
					new String[] { "MAX(notification_id)" }, null, null, null);
			c.moveToFirst();
			owner.notificationId = c.getInt(0) + 1;
			c.close();
		}

		ContentValues values = new ContentValues();
		// The checkbox boolean is stored as is; the dialog later treats a stored 1 as checked.
		values.put("notification", owner.notifyCheckBox.isChecked());
		// A null soundUri stores null, which clears any sound saved before.
		values.put("notification_sound", 
				owner.soundUri == null ? null : owner.soundUri.toString());
		values.put("notification_id", owner.notificationId);

		Uri uri = ContentUris.withAppendedId(FilterTable.CONTENT_URI, owner.filterId);
		owner.getActivity().getContentResolver().update(uri, values, null, null);
	}
}
