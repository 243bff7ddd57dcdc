/*
 * Lists the configured accounts and handles adding, editing, deleting and reloading them. Three
 * paths open AccountSetup with request code 1, including an automatic open when no account rows
 * exist. onActivityResult then reloads the saved row and starts a server-info task only if its
 * url, username or password differ from the values cached before setup opened. Options, context
 * and drawer clicks that are not handled here fall through to the superclass. Sync-all asks the
 * platform sync framework for an expedited manual sync.
 */
package eu.torveren.client4jira;

import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.base.ListDetailActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.Hint;
import eu.torveren.client4jira.lib.ItemChangeListener;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.lib.dialogs.NewIssueDialog;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.task.RefreshServerInfoTask;

/**
 * Lists all of the accounts that have been configured
 *
 */
public class AccountList extends ListDetailActivity implements ItemChangeListener {

    /**
     * These fields hold the account's url, username and password as they were before an edit. They
     * are null for a new account, so any saved result compares unequal and triggers a refresh.
     */
    private String cachedUrl = null;
    private String cachedUsername = null;
    private String cachedPassword = null;

    /**
     * Keeps the last task started from this instance so onRestoreInstanceState can check whether
     * it is still running.
     */
    private RefreshServerInfoTask syncTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.showHint(Hint.READ_HELP);
        SharedPreferences sp = this.getSharedPreferences();
        if (!TextUtils.isEmpty("") && !sp.getBoolean(getString(R.string.pk_rated), false) &&
            sp.getInt(getString(R.string.pk_count_launch), 0) > sp.getInt(getString(R.string.pk_rate_launch_threshold), 15)) {
            this.showHint(Hint.RATE_APP);
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		// A SERVER extra in the launching intent starts a server-info refresh for its account_id
		// extra, which defaults to 0. This repeats on every onStart while the intent still carries
		// the extra.
		if (getIntent().hasExtra("SERVER")) {
			syncTask = new RefreshServerInfoTask(this);
			syncTask.execute(getIntent().getLongExtra("account_id", 0));
		}
	}

	@Override
	protected BaseListFragment createListFragment() {
		return new ServerListFragment();
	}

	@Override
	protected boolean usesDrawer() {
		return true;
	}

	@Override
	protected Integer getContentLayoutRes() {
		return R.layout.fragment_list_full;
	}

	@Override
	public void onItemChanged(Long id, Long projectId, Long issueId) {
        AppUtils.openIssueCreate(this, id, projectId, issueId);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Counts all account rows; with zero rows, setup opens at once with the same request code
		// as the edit and new-account paths.
		Cursor c = getContentResolver().query(AccountTable.CONTENT_URI, null, null, null, null);
		int count = c.getCount();
		c.close();
		if (count == 0)
			this.startActivityForResult(new Intent(this, AccountSetup.class), 1);

	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.m_new_issue, menu);
        getMenuInflater().inflate(R.menu.m_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean stop = true;
        // The superclass gets first chance at each item, the reverse of onContextItemSelected,
        // where local items are checked first.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                case R.id.m_issue_new:
                    // No account is preselected here, unlike AccountDetail, which passes its own
                    // account id.
                    NewIssueDialog dialog = NewIssueDialog.newInstance(null, null);
                    dialog.show(getSupportFragmentManager(), "dialog");
                    break;
                case R.id.m_settings:
                    startActivity(new Intent(this, Settings.class));
                    break;
                default:
                    stop = false;
            }
        }
        return stop;
    }

	@Override
	public boolean refresh() {
        AppUtils.syncAllAccounts(this);
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean stop = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor c;
		switch (item.getItemId()) {
		case R.id.m_reload:
			(new RefreshServerInfoTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{info.id});
			break;
		case R.id.m_delete:
			long id = info.id;
			c = getContentResolver().query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, id),
								null, null, null, null);
			// Name and url are read only for the confirmation text; a null value is left out of
			// the message instead of printed.
			if (c.moveToFirst()) {
				String name = c.getString(c.getColumnIndex("name"));
				String url = c.getString(c.getColumnIndex("url"));
				c.close();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.ttl_confirm_delete_server)
					.setMessage(((name == null) ? "" : name + "\r\n") +
								((url == null) ? "" : url + "\r\n") +
								getString(R.string.dlg_confirm_are_you_sure))
					.setNegativeButton(android.R.string.no, null)
					.setPositiveButton(android.R.string.yes, new DeleteAccountListener(this, id, this));
				AlertDialog dlg = builder.create();
				dlg.show();
			} else {
				c.close();
			}
			break;
		case R.id.m_edit:
			c = getContentResolver().query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, info.id),
					null, null, null, null);
			if (c.moveToFirst()) {
				// These values are cached before setup opens so onActivityResult can tell whether
				// they changed. If no row is found, the previous cached values remain.
				this.cachedUrl = c.getString(c.getColumnIndex("url"));
				this.cachedUsername = c.getString(c.getColumnIndex("username"));
				this.cachedPassword = c.getString(c.getColumnIndex("password"));
			}
			c.close();
			Intent i = new Intent(this, AccountSetup.class);
			i.putExtra("account_id", info.id);
			this.startActivityForResult(i, 1);
			break;
		default:
			stop = super.onContextItemSelected(item);
		}
		return stop;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			long accountId = data.getLongExtra("account_id", 0);
			Cursor c = getContentResolver().query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId),
							null, null, null, null);
			String url, username, password;
			// Empty-string defaults give the comparison below values to work with when the saved
			// row cannot be found.
			url = username = password = "";
			if (c.moveToFirst()) {
				url = c.getString(c.getColumnIndex("url"));
				username = c.getString(c.getColumnIndex("username"));
				password = c.getString(c.getColumnIndex("password"));
			}
			c.close();
			// A refresh runs if any one of the three values differs from its cached copy. Example:
			// only the password changed, so the third equals returns false, the negated result is
			// true, and the task starts.
			if (! ( url.equals(cachedUrl) && username.equals(cachedUsername) && password.equals(cachedPassword) ) ) {
				JiraLog.debugTagged("ACCOUNT", "Launching task to get INFO");
				syncTask = new RefreshServerInfoTask(this);
				syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Long[]{accountId});
			}
			(new BackupManager(this)).dataChanged();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		JiraLog.debugTagged("ACCOUNT", "Restored state");
		// Progress is shown again only while the last task started here has not finished.
		if (syncTask != null && syncTask.getStatus() != AsyncTask.Status.FINISHED) {
			JiraLog.debugTagged("ACCOUNT", "Restored progress");
			showProgress();
		}
	}

	@Override
	protected void onDrawerReady() {
		this.addDrawerButton(R.id.m_new_account, R.string.m_new_server, android.R.drawable.ic_menu_add);
		this.addDrawerButton(R.id.m_sync_all, R.string.refresh_all_issues, R.drawable.ic_menu_refresh);
		this.addDefaultAppButton();
	}

	@Override
	protected boolean handleDrawerClick(View v) {
		boolean stop = super.handleDrawerClick(v);
		if (!stop) {
			stop = true;
			Intent i;
			switch (v.getId()) {
			case R.id.m_new_account:
				i = new Intent(this, AccountSetup.class);
				// Clearing the caches makes any saved account count as changed, so a new account
				// always gets a server-info refresh.
				cachedUrl = null;
				cachedUsername = null;
				cachedPassword = null;
				this.startActivityForResult(i, 1);
				break;
			case R.id.m_sync_all:
                // Records a SyncManual interaction through the inherited provider before the sync
                // request is made.
                provider.trackEvent(this, "Interaction", "SyncManual", null);
				Bundle b = new Bundle();
				// The manual and expedited flags ask the sync framework to run this sync now
				// rather than wait for its schedule.
				b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
				ContentResolver.requestSync(AppUtils.getSyncAccount(),
						"eu.torveren.client4jira.provider.JiraClientProvider", b);
				break;
            case R.id.m_app_default:
                (new LaunchViewStore(this)).setDefaultAppLaunch((String) null, null, null);
                break;
			case R.id.m_view_watched:
                // The list cases pass 0L as the account id, where AccountDetail passes its own.
                AppUtils.openIssueList(this, 6, 0L, 0L);
				break;
			case R.id.m_view_starred:
                AppUtils.openIssueList(this, 2, 0L, 0L);
				break;
			case R.id.m_view_changed:
                AppUtils.openIssueList(this, 3, 0L, 0L);
				break;
			case R.id.m_view_discussed:
                AppUtils.openIssueList(this, 4, 0L, 0L);
				break;
			case R.id.m_view_tracked:
                AppUtils.openIssueList(this, 5, 0L, 0L);
				break;
			default:
				stop = false;
			}
		}
		return stop;
	}

	@Override
	protected boolean hasSearch() {
		return false;
	}

    @Override
    protected void onHintDismissed(String hintName) {
        // Hint.valueOf throws for a name that is not a Hint constant; the error is logged, hint
        // stays null, and nothing else happens.
        Hint hint = null;
        try {
            hint = Hint.valueOf(hintName);
        } catch(Exception e) {
            JiraLog.error("Unknown hint");
        }
        if (hint != null) {
            // Only RATE_APP has follow-up handling; its dialog gives the later button the hint
            // name, and other hints fall through the switch.
            switch (hint) {
                case RATE_APP:
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);
                    adb.setTitle(R.string.rate_app);
                    adb.setMessage(R.string.rate_app_dlg_msg);
                    adb.setPositiveButton(android.R.string.yes, new RateYesListener(this));
                    adb.setNegativeButton(R.string.no, new RateNoListener(this));
                    adb.setNeutralButton(R.string.later, new RateLaterListener(this, hintName));
                    adb.create().show();
                    break;
            }
        }
    }

}
