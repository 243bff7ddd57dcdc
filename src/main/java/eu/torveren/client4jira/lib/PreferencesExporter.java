/*
 * Builds one JSON object with a "servers" array, from SyncedServer.create for each account row,
 * and a "preferences" map of selected default preferences. It writes that object to
 * client4jira-settings.json in the app's external files directory, replacing any earlier file.
 * Both success and failure are reported with a long toast.
 */
package eu.torveren.client4jira.lib;

import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.internal.synced.SyncedServer;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.SqlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes every server with its starred, hidden and local filter data, and the settings, to a
 * settings file; with a password the whole file is DES-encrypted.
 */
public class PreferencesExporter {

	public static void export(Context context, String password) {
		final List<SyncedServer> servers = new ArrayList<SyncedServer>();
		final Cursor accounts = context.getContentResolver().query(AccountTable.CONTENT_URI, SqlUtils.PROJECTION_ID, null, null, null);
		while (accounts.moveToNext()) {
			// The account row id is passed for both arguments; a null result skips that account
			// instead of adding a null entry.
			final SyncedServer server = SyncedServer.create(context, accounts.getLong(0), accounts.getLong(0));
			if (server != null) servers.add(server);
		}
		accounts.close();

		// The settings (pk_ keys); numbers are counters and times of this device and stay here.
		final Map<String, Object> preferences = new HashMap<String, Object>();
		for (Map.Entry<String, ?> entry : AppUtils.getDefaultPreferences(context).getAll().entrySet()) {
			// A pk_ key holding a Boolean or String is kept, one holding an Integer or Long is
			// dropped, and keys without the prefix are never exported.
			if (entry.getKey().startsWith("pk_") && !(entry.getValue() instanceof Number)) {
				preferences.put(entry.getKey(), entry.getValue());
			}
		}
		final Gson gson = new Gson();
		final JsonObject settings = new JsonObject();
		settings.add("servers", gson.toJsonTree(servers));
		settings.add("preferences", gson.toJsonTree(preferences));

		final File file = new File(context.getExternalFilesDir(null), "client4jira-settings.json");
		try {
			final byte[] json = gson.toJson(settings).getBytes("UTF-8");
			final FileOutputStream out = new FileOutputStream(file);
			try {
				// A null or empty password writes the JSON bytes as they are; otherwise the
				// encrypted result, a string, is written as UTF-8.
				out.write(password == null || password.isEmpty() ? json : AppUtils.encryptDes(password, json).getBytes("UTF-8"));
			} finally {
				out.close();
			}
			Toast.makeText(context, context.getString(R.string.msg_preferences_exported, file.getPath()), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			JiraLog.errorWithThrowable("Export failed", e);
			Toast.makeText(context, R.string.err_preferences_export, Toast.LENGTH_LONG).show();
		} catch (GeneralSecurityException e) {
			JiraLog.errorWithThrowable("Export failed", e);
			Toast.makeText(context, R.string.err_preferences_export, Toast.LENGTH_LONG).show();
		}
	}
}
