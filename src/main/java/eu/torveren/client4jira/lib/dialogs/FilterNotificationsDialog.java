/*
 * Edits the notification settings of one filter row, named by the "id" argument. onCreateDialog
 * reads the row's notification flag, sound URI and notification id into fields and shows them in a
 * checkbox and a sound button. The sound button opens the system notification ringtone picker
 * under request code 5, and onActivityResult stores the picked URI and shows its title. The OK
 * button goes to FilterOkClickListener, which reads these package-visible fields and writes them
 * back to the same row.
 */
package eu.torveren.client4jira.lib.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.FilterTable;

public class FilterNotificationsDialog extends DialogFragment {


	/**
	 * Package-visible so FilterOkClickListener can read the chosen values when OK is pressed.
	 */
	Uri soundUri;
	long filterId;
	CheckBox notifyCheckBox;
	Button soundButton;
	/**
	 * 0 means no notification id is stored yet; FilterOkClickListener assigns a new one in that
	 * case.
	 */
	int notificationId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bundle.getLong returns 0 when "id" is absent, so a missing argument targets row 0.
		filterId = getArguments().getLong("id");
		JiraLog.debug(Long.valueOf(filterId));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.dlg_title_filter_notifications);
		b.setPositiveButton(android.R.string.ok, new FilterOkClickListener(this));
		b.setNegativeButton(android.R.string.cancel, null);

		View v = getActivity().getLayoutInflater().inflate(R.layout.dlg_filter_notifications, null);
		notifyCheckBox = (CheckBox) v.findViewById(R.id.chkbox_filter_notify);
		soundButton = (Button) v.findViewById(R.id.btn_select_sound);
		soundButton.setOnClickListener(new SoundButtonClickListener(this));
		
		Uri uri = ContentUris.withAppendedId(FilterTable.CONTENT_URI, filterId);
		// The projection order fixes the indexes used below: 0 is notification, 1 is
		// notification_sound, 2 is notification_id.
		Cursor c = getActivity().getContentResolver().query(uri, 
				new String[] { 
				"notification", 
				"notification_sound",
				"notification_id" 
				}, 
				null, null, null);

		// With no matching row the fields keep their defaults: soundUri null, checkbox unchecked,
		// notificationId 0.
		if (c.moveToFirst()) {
			String soundUriValue = c.getString(1);
			if (soundUriValue != null) {
				soundUri = Uri.parse(soundUriValue);
				showSoundName(soundUri);
			}
			int notify = c.getInt(0);
			// Only a stored value of exactly 1 checks the box; 0 or any other number leaves it
			// unchecked.
			notifyCheckBox.setChecked(notify == 1);
			notificationId = c.getInt(2);
		}
		c.close();

		b.setView(v);
		return b.create();
	}


	final void pickSound() {
		Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getActivity().getString(R.string.select_sound));

		// Passing the current URI lets the picker preselect the sound already chosen for this
		// filter.
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, soundUri);
		i.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// Request code 5 must match the check in onActivityResult, or the picked sound is ignored.
		startActivityForResult(i, 5);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or another request code leaves soundUri unchanged; the result still
		// goes on to super.
		if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
			soundUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			showSoundName(soundUri);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Looks up the MediaStore title of the sound URI and, when a row exists, sets the button text
	 * to the sound label, ": " and the title. An exception is logged instead of thrown. The
	 * err_no_sound toast appears only when no cursor was assigned, which happens when the query
	 * throws.
	 */
	private void showSoundName(Uri uri) {
		Cursor c = null;
		try {
			c = getActivity().getContentResolver().query(uri, 
					new String[] { MediaStore.Audio.Media.TITLE }, null, null, null);
			if (c.moveToFirst()) {
				soundButton.setText(getActivity().getString(R.string.filter_notification_sound) +
						": " + c.getString(0));			}
		} catch (Exception e) {
			JiraLog.logThrowable(e);
		} finally {
			if (c != null) {
				c.close();
			} else {
				Toast.makeText(getActivity(), R.string.err_no_sound, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
