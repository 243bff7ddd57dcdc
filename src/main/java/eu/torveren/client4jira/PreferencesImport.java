/*
 * Restores an exported settings file in three stages. importSettings reads and optionally decrypts
 * the file, writes its preferences, and maps each server entry to a local account in the imported
 * map. RefreshServerInfoTask then fetches metadata for those accounts when both check boxes ask
 * for it. Finally, onTaskSucceeded applies each server's starred and hidden states and local
 * filters before closing. States are matched by Jira id, so rows not yet stored locally are left
 * unchanged, which is why the metadata refresh runs first.
 */
package eu.torveren.client4jira;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.json.internal.ServerConfig;
import eu.torveren.client4jira.json.internal.synced.LocalFilter;
import eu.torveren.client4jira.json.internal.synced.StarredHiddenItem;
import eu.torveren.client4jira.json.internal.synced.StarredHiddenStatus;
import eu.torveren.client4jira.json.internal.synced.StarredItem;
import eu.torveren.client4jira.json.internal.synced.StarredStatus;
import eu.torveren.client4jira.json.internal.synced.SyncedServer;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.VersionTable;
import eu.torveren.client4jira.task.RefreshServerInfoTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reads the settings file written by PreferencesExporter (DES-encrypted when a password was given),
 * restores its settings, adds its servers as accounts, optionally refreshes their metadata, then
 * applies the starred and hidden states and the local filters to the matching accounts.
 */
public class PreferencesImport extends DrawerActivity {

	/**
	 * Components and versions are matched through their project, so the first argument is the
	 * account id and the second the Jira id, the same order as for the other selections.
	 */
	private static final String IN_ACCOUNT_PROJECTS = "project_id IN (SELECT _id FROM project WHERE account_id=?) AND jira_id=?";

	/**
	 * Imported servers by local account id, applied once the metadata is there.
	 */
	private final Map<Long, SyncedServer> imported = new LinkedHashMap<Long, SyncedServer>();

	@Override
	protected Integer getContentLayoutRes() {
		return R.layout.preferences_import;
	}

	@Override
	protected boolean usesDrawer() {
		return false;
	}

	@Override
	protected boolean homeAsUp() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ttl_preferences_import);
		((CheckBox) findViewById(R.id.pref_import_chk_servers)).setOnCheckedChangeListener(new RefreshToggleListener(this));
		((TextView) findViewById(R.id.pref_import_file)).setText(getSettingsFile().getPath());
	}

	/**
	 * Where PreferencesExporter writes.
	 */
	private File getSettingsFile() {
		return new File(getExternalFilesDir(null), "client4jira-settings.json");
	}

	/**
	 * Import button.
	 */
	public void importSettings(View button) {
		JsonObject settings;
		SyncedServer[] servers;
		try {
			File file = getSettingsFile();
			// The whole file is read into one array sized from its length; a missing file fails
			// here and is reported by the catch below.
			byte[] data = new byte[(int) file.length()];
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				in.readFully(data);
			} finally {
				in.close();
			}
			String password = ((EditText) findViewById(R.id.pref_import_password)).getText().toString();
			// An empty password means the file is read as plain JSON text.
			if (!password.isEmpty()) {
				data = AppUtils.decryptDes(password, data);
			}
			settings = JsonParser.parseString(new String(data, "UTF-8")).getAsJsonObject();
			servers = new Gson().fromJson(settings.get("servers"), SyncedServer[].class);
		} catch (IOException | GeneralSecurityException | JsonParseException | IllegalStateException e) {
			JiraLog.errorWithThrowable("Import failed", e);
			showError(R.string.err_preferences_import, e.getMessage());
			return;
		}

		// The settings as exported: check boxes, texts and day sets.
		SharedPreferences.Editor editor = AppUtils.getDefaultPreferences(this).edit();
		for (Map.Entry<String, JsonElement> entry : settings.getAsJsonObject("preferences").entrySet()) {
			JsonElement value = entry.getValue();
			// Example: ["MON","TUE"] becomes a string set, true becomes a boolean, and 15 or "15"
			// becomes a string, so numbers come back as strings.
			if (value.isJsonArray()) {
				Set<String> items = new HashSet<String>();
				for (JsonElement item : value.getAsJsonArray()) {
					items.add(item.getAsString());
				}
				editor.putStringSet(entry.getKey(), items);
			} else if (value.getAsJsonPrimitive().isBoolean()) {
				editor.putBoolean(entry.getKey(), value.getAsBoolean());
			} else {
				editor.putString(entry.getKey(), value.getAsString());
			}
		}
		// apply makes the values visible in memory at once, before the broadcast below is sent.
		editor.apply();
		sendBroadcast(new Intent("eu.torveren.client4jira.SCHEDULE_SYNC"));

		boolean addServers = ((CheckBox) findViewById(R.id.pref_import_chk_servers)).isChecked();
		imported.clear();
		// An account with the same URL and user name is reused as it is; a new one is added only
		// when the servers box is checked. Example: a server matching account 5 is imported under
		// 5 even with the box unchecked, while an unmatched one with the box unchecked keeps id 0
		// and its states are dropped.
		for (SyncedServer server : servers) {
			long accountId = findAccount(server.serverConfig);
			if (accountId == 0 && addServers) {
				ContentValues values = new ContentValues();
				values.put("url", server.serverConfig.url);
				values.put("name", server.serverConfig.name);
				values.put("username", server.serverConfig.username);
				values.put("password", server.getPassword());
				accountId = ContentUris.parseId(getContentResolver().insert(AccountTable.CONTENT_URI, values));
			}
			if (accountId > 0) {
				imported.put(accountId, server);
			}
		}

		// The refresh box counts only together with the servers box; otherwise the states are
		// applied at once to the accounts as they are.
		if (addServers && ((CheckBox) findViewById(R.id.pref_import_chk_refresh_metadata)).isChecked()) {
			// The states are applied in onTaskSucceeded, once projects and filters are stored.
			new RefreshServerInfoTask(this).execute(imported.keySet().toArray(new Long[imported.size()]));
		} else {
			onTaskSucceeded();
		}
	}

	private long findAccount(ServerConfig config) {
		Cursor c = getContentResolver().query(AccountTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "url=? AND username=?",
				new String[] { config.url, config.username }, null);
		// First matching account, or 0 when there is none.
		long accountId = c.moveToFirst() ? c.getLong(0) : 0L;
		c.close();
		return accountId;
	}

	@Override
	public void onTaskSucceeded() {
		super.onTaskSucceeded();
		// The map keeps the file's server order, so states are applied in that order.
		for (Map.Entry<Long, SyncedServer> entry : imported.entrySet()) {
			applyStates(entry.getKey(), entry.getValue());
		}
		finish();
	}

	private void applyStates(long accountId, SyncedServer server) {
		for (StarredHiddenItem item : server.remoteFilters) {
			applyStatus(FilterTable.CONTENT_URI, "account_id=? AND jira_id=?", accountId, item.jiraId, item.status);
		}
		for (StarredHiddenItem item : server.projects) {
			applyStatus(ProjectTable.CONTENT_URI, "account_id=? AND jira_id=?", accountId, item.jiraId, item.status);
		}
		for (StarredHiddenItem item : server.components) {
			applyStatus(ComponentTable.CONTENT_URI, IN_ACCOUNT_PROJECTS, accountId, item.jiraId, item.status);
		}
		for (StarredHiddenItem item : server.versions) {
			applyStatus(VersionTable.CONTENT_URI, IN_ACCOUNT_PROJECTS, accountId, item.jiraId, item.status);
		}
		for (StarredItem item : server.starredIssues) {
			applyStatus(IssueTable.CONTENT_URI, "account_id=? AND jira_id=?", accountId, item.jiraId, item.status);
		}
		Gson gson = new Gson();
		for (LocalFilter filter : server.localFilters) {
			// A filter of the same name counts as imported before.
			Cursor c = getContentResolver().query(FilterTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "account_id=? AND local=1 AND name=?",
					new String[] { String.valueOf(accountId), filter.name }, null);
			// Only local filters of this account are compared, so the same name on another account
			// does not block the insert.
			boolean exists = c.moveToFirst();
			c.close();
			if (exists) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put("account_id", accountId);
			values.put("local", 1);
			values.put("name", filter.name);
			values.put("description", filter.description);
			values.put("jql", filter.jql);
			// The filter definition is stored as JSON text in the url column.
			values.put("url", gson.toJson(filter.filterDefinition));
			// The exported project is a Jira id; it becomes the local project row's id, and the
			// column stays unset when that project is not stored for this account.
			c = getContentResolver().query(ProjectTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "account_id=? AND jira_id=?",
					SqlUtils.twoIdArgs(accountId, filter.projectId), null);
			if (c.moveToFirst()) {
				values.put("project_id", c.getLong(0));
			}
			c.close();
			// The filter's starred state is the newest recorded one, as for the other rows.
			StarredStatus star = latest(filter.stars);
			if (star != null) {
				values.put("star", star.starred ? 1 : 0);
				values.put("starred_ts", star.timestamp);
			}
			getContentResolver().insert(FilterTable.CONTENT_URI, values);
		}
	}

	/**
	 * Writes the newest of the recorded states to the rows with this Jira id.
	 */
	private void applyStatus(Uri table, String selection, long accountId, long jiraId, Set<? extends StarredStatus> statuses) {
		StarredStatus status = latest(statuses);
		// An empty set yields null and leaves the rows untouched. Example: states at 100 starred
		// and 200 unstarred give star 0 and starred_ts 200.
		if (status != null) {
			ContentValues values = new ContentValues();
			values.put("star", status.starred ? 1 : 0);
			values.put("starred_ts", status.timestamp);
			if (status instanceof StarredHiddenStatus) {
				values.put("hidden", ((StarredHiddenStatus) status).hidden ? 1 : 0);
				// Starred and hidden share one timestamp, the newest state's.
				values.put("hidden_ts", status.timestamp);
			}
			getContentResolver().update(table, values, selection, SqlUtils.twoIdArgs(accountId, jiraId));
		}
	}

	private static StarredStatus latest(Set<? extends StarredStatus> statuses) {
		StarredStatus latest = null;
		for (StarredStatus status : statuses) {
			// The strict comparison keeps the first one met on equal timestamps.
			if (latest == null || status.timestamp > latest.timestamp) {
				latest = status;
			}
		}
		return latest;
	}
}
