package eu.torveren.client4jira;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import eu.torveren.client4jira.lib.AppUtils;

/**
 * Announces the newer version found by VersionCheckTask; "update" opens the store, "later" closes.
 */
public class NewVersion extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = AppUtils.getDefaultPreferences(this).getString("new_version_name", "");
		new AlertDialog.Builder(this)
				.setTitle(R.string.ttl_new_version)
				.setMessage(getString(R.string.msg_new_version, name))
				.setPositiveButton(R.string.new_version_update, new SaveAndFinishListener(this))
				.setNegativeButton(R.string.later, new FinishOnClickListener(this))
				// One of the two buttons closes the screen.
				.setCancelable(false)
				.show();
	}

}
