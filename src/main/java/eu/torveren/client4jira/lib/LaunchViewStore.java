/*
 * Default start screens are kept here: one for the whole app and one for each server URL, stored
 * as a single JSON object in the default shared preferences. A view is saved by server URL and
 * Jira ids rather than local row ids. resolveLocalAccountId and resolveProjectId map it back to
 * local rows through the content provider, and getLaunchIntents turns it into the intents that
 * open the view. Each change loads the whole object, edits one entry and writes it all back.
 */
package eu.torveren.client4jira.lib;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.gson.Gson;

import eu.torveren.client4jira.IssueList;
import eu.torveren.client4jira.JiraClientApp;
import eu.torveren.client4jira.ProjectDetail;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.json.internal.DefaultLaunchViews;
import eu.torveren.client4jira.json.internal.DefaultViewPref;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.VersionTable;

/*
 * Stores the default views launched for the app and for each account
 * and builds the intents that open them.
 */
public class LaunchViewStore {
	/**
	 * Projection used to read the parent project of a component or version row.
	 */
	private static final String[] projectIdColumns = new String[] { "project_id" };
	private final Context context;
	/**
	 * Set whenever resolveLocalAccountId gets an account id, and reused by later calls that pass
	 * none. It is never cleared while the instance lives.
	 */
	private Long cachedAccountId;

	public LaunchViewStore(Context context) {
		this.context = context;
	}

	public void setDefaultFilter(long accountId, long filterId) {
		setDefaultAppLaunch("FILTER", accountId, filterId);
	}
	
	/**
	 * localId is a local row id, which is turned into a Jira id before it is stored.
	 */
	public void setDefaultAppLaunch(String type, Long accountId, Long localId) {
		setAppLaunchView(type, accountId, localId, null);
	}
	
	public void setAppLaunchView(String type, Long accountId, Long localId, Long localProjectId) {
		DefaultLaunchViews defaultViews = loadViews();
		// A null account clears the app-wide default view.
		if (accountId == null) {
			defaultViews.appLaunch = null;
		} else {
			DefaultViewPref pref = new DefaultViewPref();

			// Null when no account row has this id.
			pref.serverUrl = findServerUrl(accountId);
			pref.type = type;
			pref.jiraId = findJiraId(type, localId);
			// A row whose Jira id is 0 cannot be found again by Jira id, so its local id is stored
			// too, and resolveLocalAccountId prefers that local id.
			if (pref.jiraId != null && pref.jiraId == 0) {
				pref.localId = localId;
			}
			// Null when no project is given or the project row is missing.
			pref.projectId = findJiraId("PROJECT", localProjectId);
			
			// Marks an app-wide filter as tied to an account. getLaunchIntents then looks up that
			// account by server URL.
			if ("APP_FILTER".equals(type) && accountId > 0)
				pref.account = true;
			
			defaultViews.appLaunch = pref;
		}

		String accountIdKey = context.getString(R.string.pk_app_launch_id); 
		String accountTypeKey = context.getString(R.string.pk_app_launch_type); 

		// The preference is written before the toast and the analytics event.
		saveViews(defaultViews);

		Toast.makeText(context, R.string.msg_set_app_default, Toast.LENGTH_SHORT).show();
		Context appContext = context.getApplicationContext();
		// The analytics event is sent only when the application object is a JiraClientApp.
		if (appContext instanceof JiraClientApp) {
			JiraClientApp application = (JiraClientApp) appContext;
			AppUtils.getAnalyticsTracker().trackEvent(application, "Interaction", "SetDefaultAppScreen", null);
		}
	}

	private void saveViews(DefaultLaunchViews defaultViews) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// The whole object is serialized each time; apply() writes it in the background.
		String json = new Gson().toJson(defaultViews, DefaultLaunchViews.class);
		editor.putString("DEFAULT_VIEW", json);
		editor.apply();
	}

	public void setDefaultFilterForAccount(long accountId, Long filterId) {
		setDefaultAccountLaunch("FILTER", accountId, filterId);
	}

	public void setDefaultAccountLaunch(String type, Long accountId, Long localId) {
		setAccountLaunchView(type, accountId, localId, null);
	}
	
	public void setAccountLaunchView(String type, Long accountId, Long localId, Long localProjectId) {
		DefaultLaunchViews defaultViews = loadViews();

		String serverUrl = findServerUrl(accountId);
		if (type == null) {
			// A null type removes this server's default instead of storing a new one.
			defaultViews.accountLaunch.remove(serverUrl);
		} else {
			DefaultViewPref pref = new DefaultViewPref();

			pref.serverUrl = serverUrl;
			pref.type = type;
			pref.jiraId = findJiraId(type, localId);
			pref.projectId = findJiraId("PROJECT", localProjectId);
			
			if ("APP_FILTER".equals(type) && accountId > 0)
				pref.account = true;
			
			// The map key is the server URL, so accounts on the same server share one default.
			defaultViews.accountLaunch.put(serverUrl, pref);
		}
		
		saveViews(defaultViews);

		Toast.makeText(context, R.string.msg_set_server_default, Toast.LENGTH_SHORT).show();
		Context appContext = context.getApplicationContext();
		if (appContext instanceof JiraClientApp) {
			JiraClientApp application = (JiraClientApp) appContext;
			AppUtils.getAnalyticsTracker().trackEvent(application, "Interaction", "SetDefaultServerScreen", null);
		}
	}

	/**
	 * Returns the Jira id of the row that localId points to, or null when localId is null or the
	 * row is missing.
	 */
	private Long findJiraId(String type, Long localId) {
		Long jiraId = null;

		if (localId != null) {
			if ("APP_FILTER".equals(type)) {
				// For APP_FILTER the number is not a row id and is stored as it is;
				// getLaunchIntents later reads it as a list mode.
				jiraId = localId;
			} else {
				Uri uri = null;
				if ("FILTER".equals(type))
					uri = FilterTable.CONTENT_URI;
				else if ("PROJECT".equals(type))
					uri = ProjectTable.CONTENT_URI;
				else if ("COMPONENT".equals(type))
					uri = ComponentTable.CONTENT_URI;
				else if ("VERSION".equals(type))
					uri = VersionTable.CONTENT_URI;

				// The row is read by local id through the table's URI with the id appended.
				Cursor cursor = context.getContentResolver().query(ContentUris.withAppendedId(uri, localId), SqlUtils.PROJECTION_JIRA_ID, null, null, null);
				if (cursor.moveToFirst()) {
					jiraId = cursor.getLong(0);
				}
				cursor.close();
			}
		}

		return jiraId;
	}

	private String findServerUrl(Long accountId) {
		String serverUrl = null;

		// Returns null for a null id or an account that does not exist.
		if (accountId != null) {
			Cursor cursor = context.getContentResolver().query(
				ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId), 
				new String[] { "url" },
				null, null, null);

			if (cursor.moveToFirst()) {
				serverUrl = cursor.getString(0);
			}
			cursor.close();
		}

		return serverUrl;
	}

	/**
	 * Returns null when the account has no URL, the server has no stored view, the view resolves
	 * to no local row, or the type or mode is unknown.
	 */
	public Intent[] getLaunchIntents(long accountId) {
		Intent[] intents = null;
		DefaultLaunchViews defaultViews = loadViews();

		String serverUrl = findServerUrl(accountId);
		if (serverUrl == null) {
			return null;
		}

		DefaultViewPref viewPref = defaultViews.accountLaunch.get(serverUrl);
		if (viewPref == null) {
			return null;
		}

		// The server URL argument is null, so the lookup falls back to the URL stored in the view.
		Long localId = resolveLocalAccountId(viewPref, accountId, null);
		// resolveLocalAccountId returns 0 when nothing matches, and that also ends the launch
		// here.
		if (localId <= 0) {
			return null;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean skipHierarchicalNavigation = prefs.getBoolean(context.getString(R.string.pk_ui_skip_back_for_account), false);

		if ("FILTER".equals(viewPref.type)) {
			Intent listViewIntent = new Intent(context, IssueList.class);
			listViewIntent.putExtra("id", localId);
			listViewIntent.putExtra("account_id", accountId);
			// Mode 0 opens the filter's issue list.
			listViewIntent.putExtra("issue_list_mode", 0);
			intents = new Intent[] { listViewIntent };
		} else if ("PROJECT".equals(viewPref.type)) {
			Intent projectPageIntent = new Intent(context, ProjectDetail.class);
			projectPageIntent.putExtra("project_id", localId);
			projectPageIntent.putExtra("account_id", accountId);
			intents = new Intent[] { projectPageIntent };
		} else if ("COMPONENT".equals(viewPref.type)) {
			Cursor cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(ComponentTable.CONTENT_URI, localId),
					projectIdColumns, null, null, null);
			// The parent project comes from the component row and is null if the row is gone.
			Long projectId = cursor.moveToFirst() ? cursor.getLong(0) : null;
			cursor.close();

			Intent projectPageIntent = new Intent(context, ProjectDetail.class);
			projectPageIntent.putExtra("project_id", projectId);
			projectPageIntent.putExtra("account_id", accountId);

			Intent componentIssuesIntent = new Intent(context, IssueList.class);
			componentIssuesIntent.putExtra("id", localId);
			componentIssuesIntent.putExtra("project_id", projectId);
			componentIssuesIntent.putExtra("account_id", accountId);
			// Component issue lists use mode 11 and version lists use mode 10, and each has its
			// own query URI.
			componentIssuesIntent.putExtra("issue_list_mode", 11);
			componentIssuesIntent.putExtra("data_uri", ComponentTable.CONTENT_URI);
			componentIssuesIntent.putExtra("query_uri", ContentUris.withAppendedId(ProviderView.COMPONENT_ISSUES.uri, localId));

			// Unless the skip preference is set, the project page comes first and the issue list
			// last.
			intents = skipHierarchicalNavigation ? new Intent[] { componentIssuesIntent }
					                             : new Intent[] { projectPageIntent, componentIssuesIntent };
		} else if ("VERSION".equals(viewPref.type)) {
			Cursor cursor = context.getContentResolver().query(
					ContentUris.withAppendedId(VersionTable.CONTENT_URI, localId),
					projectIdColumns, null, null, null);
			Long projectId = cursor.moveToFirst() ? cursor.getLong(0) : null;
			cursor.close();

			Intent projectPageIntent = new Intent(context, ProjectDetail.class);
			projectPageIntent.putExtra("project_id", projectId);
			projectPageIntent.putExtra("account_id", accountId);

			Intent versionIssuesIntent = new Intent(context, IssueList.class);
			versionIssuesIntent.putExtra("id", localId);
			versionIssuesIntent.putExtra("project_id", projectId);
			versionIssuesIntent.putExtra("account_id", accountId);
			versionIssuesIntent.putExtra("issue_list_mode", 10);
			versionIssuesIntent.putExtra("data_uri", VersionTable.CONTENT_URI);
			versionIssuesIntent.putExtra("query_uri", ContentUris.withAppendedId(ProviderView.FIX_VERSION_ISSUES.uri, localId));

			intents = skipHierarchicalNavigation ? new Intent[] { versionIssuesIntent }
					                             : new Intent[] { projectPageIntent, versionIssuesIntent };
		} else if ("APP_FILTER".equals(viewPref.type)) {
			// An APP_FILTER view uses account 0 unless the view is marked as tied to an account.
			long projectScopeAccountId = 0L;
			if (viewPref.account)
				projectScopeAccountId = findAccountIdByUrl(viewPref.serverUrl);

			// The project is resolved within the launching account, not within
			// projectScopeAccountId.
			long projectId = resolveProjectId(viewPref, accountId);

			Intent rootListIntent = new Intent(context, IssueList.class);
			rootListIntent.putExtra("id", -1L);
			rootListIntent.putExtra("account_id", projectScopeAccountId);
			rootListIntent.putExtra("project_id", projectId);

			Intent projectDetailIntent = null;
			if (projectId > 0) {
				projectDetailIntent = new Intent(context, ProjectDetail.class);
				projectDetailIntent.putExtra("account_id", projectScopeAccountId);
				projectDetailIntent.putExtra("project_id", projectId);
			}

			// Here localId is the stored number itself and picks the list mode. For example, 3
			// gives mode 3, and with a project resolved to 5 and the skip preference off the
			// result is a project page followed by the list. Values other than 2, 3 and 4 set no
			// mode and return null.
			switch (Long.valueOf(localId).intValue()) {
				case 2: {
					rootListIntent.putExtra("issue_list_mode", 2);
				} break;
				case 3: {
					rootListIntent.putExtra("issue_list_mode", 3);
				} break;
				case 4: {
					rootListIntent.putExtra("issue_list_mode", 4);
				} break;
			}

			if (rootListIntent.hasExtra("issue_list_mode")) {
				boolean withDetail = projectDetailIntent != null && !skipHierarchicalNavigation;
				intents = withDetail ? new Intent[] { projectDetailIntent, rootListIntent }
                                     : new Intent[] { rootListIntent };
			}
		} 
		
		return intents;
	}
	
	private DefaultLaunchViews loadViews() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String json = prefs.getString("DEFAULT_VIEW", null);
		// When nothing is stored yet, an empty object is returned instead of null.
		return json == null ? new DefaultLaunchViews() : new Gson().fromJson(json, DefaultLaunchViews.class);
	}
	
	public DefaultViewPref getAppLaunchPref() {
		DefaultLaunchViews defaultViews = loadViews();
		return defaultViews.appLaunch;
	}
	
	/**
	 * A stored local id wins. APP_FILTER returns its stored number. ACCOUNT looks up the account
	 * by URL. FILTER, PROJECT, COMPONENT and VERSION search by account and Jira id. The result is
	 * 0 when nothing matches.
	 */
	public long resolveLocalAccountId(DefaultViewPref viewPref, Long accountId, String serverUrl) {
		long localId = 0L;
		if (viewPref != null) {
			if (viewPref.localId != null) {
				localId = viewPref.localId;
			} else {
				if (accountId != null) 
					cachedAccountId = accountId;
				
				if ("APP_FILTER".equals(viewPref.type)) {
					localId = viewPref.jiraId; 
				} else {
					String type = viewPref.type;
					Uri contentUri = null;
					String condition = null;
					if ("ACCOUNT".equals(type)) {
						// no id, but we need the account id
						localId = findAccountIdByUrl(viewPref.serverUrl);
					} else {
						if ("FILTER".equals(type)) {
							contentUri = FilterTable.CONTENT_URI;
							condition = "account_id=? AND jira_id=?";
						} else if ("PROJECT".equals(type)) {
							contentUri = ProjectTable.CONTENT_URI;
							condition = "account_id=? AND jira_id=?";
						} else if ("COMPONENT".equals(type)) {
							contentUri = ComponentTable.CONTENT_URI;
							// Components and versions have no account column, so the account is
							// matched through their project.
							condition = "project_id IN (SELECT _id FROM project WHERE account_id=?) AND jira_id=?";
						} else if ("VERSION".equals(type)) {
							contentUri = VersionTable.CONTENT_URI;
							condition = "project_id IN (SELECT _id FROM project WHERE account_id=?) AND jira_id=?";
						}
					}

					if (contentUri != null) {
						if (accountId != null) {
							cachedAccountId = accountId;
						} else if (cachedAccountId == null) {
							String[] accountArgs = new String[] { serverUrl != null ? serverUrl : viewPref.serverUrl };
							Cursor cursor = context.getContentResolver().query(AccountTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "url=?", accountArgs, null);
							if (cursor.moveToFirst()) {
								cachedAccountId = cursor.getLong(0);
							}
							cursor.close();
						} 
						
						if (cachedAccountId != null) {
							String[] selectionArgs = SqlUtils.twoIdArgs(cachedAccountId, viewPref.jiraId);
							Cursor cursor = context.getContentResolver().query(contentUri, SqlUtils.PROJECTION_ID, condition, selectionArgs, null);
							// If no row matches, the result stays 0.
							localId = cursor.moveToFirst() ? cursor.getLong(0) : localId;
							cursor.close();
						}
					}
				}
			}
		}
		
		return localId;
	}

	/**
	 * Looks for an exact URL match and returns 0 when no account matches.
	 */
	public long findAccountIdByUrl(String serverUrl) {
		Cursor cursor = context.getContentResolver().query(AccountTable.CONTENT_URI, SqlUtils.PROJECTION_ID, "url=?", new String[] { serverUrl }, null);
		long  accountId = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
		cursor.close();
		return accountId;
	}
	
	/**
	 * Maps the stored Jira project id to a local project id in the given account. The result is 0
	 * when the view has no project or no project row matches.
	 */
	public long resolveProjectId(DefaultViewPref viewPref, long accountId) {
		long projectLocalId = 0L;
		
		if (viewPref.projectId != null) {
			Cursor cursor = context.getContentResolver().query(ProjectTable.CONTENT_URI, SqlUtils.PROJECTION_ID, 
					"jira_id=? AND account_id=?", 
					SqlUtils.twoIdArgs(viewPref.projectId, accountId), null);
			projectLocalId = cursor.moveToFirst() ? cursor.getLong(0) : 0L;
			cursor.close();
		}
		return projectLocalId;
	}
}
