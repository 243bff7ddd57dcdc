/*
 * Hosts the app's settings screen: the activity themes itself, shows a toolbar with an up arrow,
 * and loads the settings fragment into its content area each time it resumes. Leaving the screen
 * sends a schedule-sync broadcast and marks data as changed for backup.
 */
package eu.torveren.client4jira;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import eu.torveren.client4jira.lib.AppUtils;

public class Settings extends ActionBarActivity {

	Preference.OnPreferenceClickListener preferenceClickListener = new SettingsClickListener(this);

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or the inflated views
		// keep the default theme.
		setTheme(AppUtils.getThemeResId(this));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_no_drawer);
		setSupportActionBar((Toolbar) findViewById(R.id.app_toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// respond to menu item selection
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs whenever the screen is torn down, so sync scheduling and backup follow whatever
		// settings were changed here.
		sendBroadcast(new Intent("eu.torveren.client4jira.SCHEDULE_SYNC"));
		new BackupManager(this).dataChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		AppUtils.getAnalyticsTracker().startSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		AppUtils.getAnalyticsTracker().stopSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new fragment replaces the old one on every resume, so the preferences are re-read each
		// time the screen is shown.
		getFragmentManager().beginTransaction().replace(R.id.main_content, new SettingsFragment()).commit();
	}

}
