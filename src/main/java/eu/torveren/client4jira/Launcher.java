package eu.torveren.client4jira;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;

import eu.torveren.client4jira.json.internal.DefaultViewPref;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.task.HousekeepingTask;
import eu.torveren.client4jira.task.MessageDownloadTask;
import eu.torveren.client4jira.task.VersionCheckTask;

/**
 * Entry screen without a view of its own: counts the launch, starts the daily background tasks and
 * opens the first-run welcome, a notification's list, the app default view or the server list, and
 * the new version notice and unread developer messages.
 */
public class Launcher extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.incrementCounterPreference(this, R.string.pk_count_launch);
		SharedPreferences prefs = AppUtils.getDefaultPreferences(this);
		startDueTasks(prefs);

		Intent intent = getIntent();
		if (intent.getBooleanExtra("CANCEL", false)) {
			// The summary notification's actions do not auto-cancel it.
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel("JIRAC", -50);
		}

		Intent home = new Intent(this, AccountList.class);
		Intent target;
		int launch = intent.getIntExtra("LAUNCH", 0);
		if (!prefs.getBoolean("welcome_screen_displayed", false)) {
			target = new Intent(this, Welcome.class);
		} else if (launch > 0) {
			// 2 starred, 3 unread, 4 discussed, 6 watched are list modes; 10000 is one filter ("id").
			target = new Intent(this, IssueList.class);
			target.putExtras(intent);
			target.putExtra("issue_list_mode", launch == 10000 ? 0 : launch);
		} else {
			target = getDefaultView();
		}
		if (target == null) {
			startActivity(home);
		} else {
			startActivities(new Intent[] { home, target });
		}
		if (prefs.getInt("new_version_code", 0) > getVersionCode()) {
			startActivity(new Intent(this, NewVersion.class));
		}
		if (prefs.getBoolean("show_messages", false)) {
			startActivity(new Intent(this, HtmlDisplay.class).putExtra("source", HelpPage.MESSAGES));
		}
		finish();
	}

	/**
	 * Runs housekeeping, the version check and the message download once their stored timestamp is
	 * a day old.
	 */
	private void startDueTasks(SharedPreferences prefs) {
		long dayAgo = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
		Context context = getApplicationContext();
		if (prefs.getLong("last_housekeeping", 0L) < dayAgo) {
			new HousekeepingTask().execute(context);
		}
		if (prefs.getLong("new_version_checked", 0L) < dayAgo) {
			new VersionCheckTask().execute(context);
		}
		if (prefs.getLong("last_messages_download", 0L) < dayAgo) {
			new MessageDownloadTask().execute(context);
		}
	}

	private int getVersionCode() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return Integer.MAX_VALUE;
		}
	}

	/**
	 * The app-wide default view stored by "set as app default", or null when there is none or it no
	 * longer resolves to a local row.
	 */
	private Intent getDefaultView() {
		LaunchViewStore store = new LaunchViewStore(this);
		DefaultViewPref pref = store.getAppLaunchPref();
		if (pref == null) {
			return null;
		}
		// An APP_FILTER saved for all accounts has no server URL and stays unscoped (account 0).
		long accountId = pref.serverUrl == null ? 0L : store.findAccountIdByUrl(pref.serverUrl);
		long localId = store.resolveLocalAccountId(pref, accountId, null);
		if (localId <= 0) {
			return null;
		}
		Intent view = new Intent(this, IssueList.class);
		if ("ACCOUNT".equals(pref.type)) {
			view = new Intent(this, AccountDetail.class);
			accountId = localId;
		} else if ("PROJECT".equals(pref.type)) {
			view = new Intent(this, ProjectDetail.class);
			view.putExtra("project_id", localId);
		} else if ("APP_FILTER".equals(pref.type)) {
			// The local id is the list mode (2 starred, 3 unread, 4 discussed).
			view.putExtra("issue_list_mode", (int) localId);
			view.putExtra("project_id", store.resolveProjectId(pref, accountId));
		} else if ("COMPONENT".equals(pref.type)) {
			Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(ComponentTable.CONTENT_URI, localId),
					new String[] { "project_id" }, null, null, null);
			view.putExtra("project_id", cursor.moveToFirst() ? cursor.getLong(0) : 0L);
			cursor.close();
			view.putExtra("id", localId);
			view.putExtra("issue_list_mode", 11);
			view.putExtra("data_uri", ComponentTable.CONTENT_URI);
			view.putExtra("query_uri", ContentUris.withAppendedId(ProviderView.COMPONENT_ISSUES.uri, localId));
		} else if ("FILTER".equals(pref.type)) {
			view.putExtra("id", localId);
			view.putExtra("issue_list_mode", 0);
		} else {
			return null;
		}
		view.putExtra("account_id", accountId);
		return view;
	}
}
