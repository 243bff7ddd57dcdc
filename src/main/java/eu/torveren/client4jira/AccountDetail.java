/*
 * Shows one account in three tabs (filters, activity stream, projects) and routes menu, drawer and
 * star clicks to the matching screens or tables. On creation it sets the title from the account
 * row. The first time an account opens in the process, or on every visit when the once-only
 * preference is off, it starts the launch intents stored for that account. A static id set shared
 * by all instances records which accounts were opened and lasts only as long as the process.
 * Building the options menu also starts a server-info refresh when AppUtils reports one as due.
 */
package eu.torveren.client4jira;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import eu.torveren.client4jira.base.TabbedDetailActivity;
import eu.torveren.client4jira.fragments.ActivityStreamFragment;
import eu.torveren.client4jira.fragments.FiltersListFragment;
import eu.torveren.client4jira.fragments.ProjectListFragment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.ItemChangeListener;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.LaunchViewStore;
import eu.torveren.client4jira.lib.Refreshable;
import eu.torveren.client4jira.lib.dialogs.NewIssueDialog;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.task.RefreshServerInfoTask;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements Refreshable through refresh(), which starts a server-info task, and
 * ItemChangeListener through onItemChanged, which opens issue creation.
 */
public class AccountDetail extends TabbedDetailActivity implements ItemChangeListener, Refreshable {
    // keep track of the accounts we already called on load (in-memory, won't persist on app destroyed)
    private static final Set<Long> loadedAccountIds = new HashSet<Long>();
    // set to true if we have gone to the default view already - only occurs on first visit to the
    // account page this app session
    private boolean defaultViewLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if (!this.getIntent().hasExtra("account_id")) {
            finish();
        }
        getIntent().getExtras();
		// Looks up the account row by id only to set the title; if no row matches, the title is
		// left as it was.
		Cursor c = getContentResolver().query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId), null, null, null, null);
		if (c.moveToFirst()) {
			this.setTitle(c.getString(c.getColumnIndex("name")));
		}
		c.close();

        if (savedInstanceState != null) {
            defaultViewLoaded = savedInstanceState.getBoolean("DEFAULT_VIEW_LOADED", false);
        }
        // check if we loaded default view on this app session
        defaultViewLoaded = loadedAccountIds.contains(accountId);
        // option that if set, the account detail screen only goes to default view once per session
        boolean defaultOnce = getSharedPreferences().getBoolean(this.getString(R.string.pk_ui_default_screen_once), true);
        // Launch intents start when this account has not been opened in this process, or on every
        // visit when the once-only preference is false; it defaults to true. Example: on a second
        // visit with defaultOnce true, this gives !true || !true, which is false, so nothing
        // starts.
        if (!defaultViewLoaded || !defaultOnce) {
            // lastly, check to see if we start at a non-default account view
            LaunchViewStore lvs = new LaunchViewStore(this);
            Intent[] startIntents = lvs.getLaunchIntents(accountId);
            // A null array means no launch view is stored for this account, and this screen stays
            // in front.
            if (startIntents != null) {
                this.startActivities(startIntents);
            }
        }
        // either way, we now should remember that we have been to the account, so no more defaults
        defaultViewLoaded = true;
        // Adding the id to the static set is what makes later visits skip the launch intents;
        // adding it again is harmless because it is a set.
        loadedAccountIds.add(accountId);
        JiraLog.debug("Account Detail created");

	}
    private void refreshProjects() {
        // Passes the refresh-interval and quiet-period preference keys and this account's row to
        // AppUtils; the refresh runs only when that check returns true.
        if (AppUtils.isSyncDue(this, R.string.pk_refresh_projects, R.string.pk_refresh_projects_quiet_period,
                               AccountTable.CONTENT_URI, accountId)) {
            this.refresh();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Uses the same key that onCreate and onRestoreInstanceState read.
        savedInstanceState.putBoolean("DEFAULT_VIEW_LOADED", defaultViewLoaded);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        defaultViewLoaded = savedInstanceState.getBoolean("DEFAULT_VIEW_LOADED", false);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.m_remote_search, menu);
		inflater.inflate(R.menu.m_new_issue, menu);
        inflater.inflate(R.menu.m_time_sheet, menu);

        // autoload projects if it's been awhile
        this.refreshProjects();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean stop = true;
		// Returns true for the three items handled here; any other item goes to the superclass,
		// and its result is returned.
		switch (item.getItemId()) {
			case R.id.m_issue_new:
				NewIssueDialog dialog = NewIssueDialog.newInstance(accountId, null);
				dialog.show(getSupportFragmentManager(), "dialog");
				break;
			case R.id.m_remote_search:
				Intent j = new Intent(this, JqlSearch.class);
				j.putExtra("account_id", accountId);
                j.putExtra("id", 0L);
				this.startActivity(j);
				break;
            case R.id.m_time_sheet:
                Intent timeSheet = new Intent(this, TimeSheet.class);
                timeSheet.putExtra("account_id", accountId);
                this.startActivity(timeSheet);
                break;
			default:
				stop = super.onOptionsItemSelected(item);
		}
		return stop;
	}

	@Override
	protected void setupTabs() {
		// The intent extras become the one argument bundle shared by all three tabs; an empty
		// bundle stands in when there are no extras, so putInt never runs on null.
		Bundle b = this.getIntent().getExtras();
		if (b == null) {
			b = new Bundle();
		}
		// Every tab receives FILTER_LIST_TYPE 1 in its bundle, not only the filters tab.
		b.putInt("FILTER_LIST_TYPE", 1);
        this.addTab("filters", R.string.tab_filters, FiltersListFragment.class, b);
        this.addTab("activity_stream", R.string.tab_activity, ActivityStreamFragment.class, b);
        this.addTab("projects", R.string.ttl_projects, ProjectListFragment.class, b);

    }

	public void starClick(View v) {
		// Index 0 is the filters tab only because setupTabs adds it first. Stars there toggle in
		// the filter table, and every other tab, activity stream included, maps to the project
		// table. Reordering the tabs changes this mapping.
		int i = tabHost.getCurrentTab();
		toggleStar(v, (i == 0) ? FilterTable.CONTENT_URI : ProjectTable.CONTENT_URI,
                   tabHost.getCurrentTabTag());
	}

	@Override
	public boolean refresh() {
        JiraLog.info("Refreshing Server Info");
        // The task runs asynchronously, and true is returned whatever its outcome.
        new RefreshServerInfoTask(this).execute(accountId);
		return true;
	}

	@Override
	public void onItemChanged(Long accountId, Long id, Long projectId) {
        AppUtils.openIssueCreate(this, accountId, id, projectId);
	}

	@Override
	protected boolean handleDrawerClick(View v) {
		// The superclass handles its own buttons first; only clicks it leaves unhandled reach this
		// switch, and ids not listed here return false.
		boolean stop = super.handleDrawerClick(v);
		if (!stop) {
			stop = true;
			switch (v.getId()) {
			case R.id.m_view_watched:
                // Each list case passes a different number to openIssueList, together with this
                // account's id and 0L.
                AppUtils.openIssueList(this, 6, accountId, 0L);
				break;
            case R.id.m_app_default:
                (new LaunchViewStore(this)).setDefaultAppLaunch("ACCOUNT", accountId, null);
                break;
            case R.id.m_server_default:
                (new LaunchViewStore(this)).setDefaultAccountLaunch(null, accountId, null);
                break;
			case R.id.m_view_starred:
                AppUtils.openIssueList(this, 2, accountId, 0L);
				break;
			case R.id.m_view_changed:
                AppUtils.openIssueList(this, 3, accountId, 0L);
				break;
			case R.id.m_view_discussed:
                AppUtils.openIssueList(this, 4, accountId, 0L);
				break;
			case R.id.m_view_tracked:
                AppUtils.openIssueList(this, 5, accountId, 0L);
				break;
			default:
				stop = false;
			}
		}
		return stop;
	}

	@Override
	protected void onDrawerReady() {
  		addDefaultAppButton();
        // This button's clicks reach the m_server_default case in handleDrawerClick.
        addDrawerButton(R.id.m_server_default, R.string.m_default_view_server, R.drawable.ic_menu_goto);
	}

	@Override
	protected boolean usesDrawer() {
		return true;
	}

    @Override
    public void startActivity(Intent intent) {
        // Search intents started from this screen get this account's id attached; other intents
        // pass through unchanged.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.putExtra("account_id", accountId);
        }
        super.startActivity(intent);
    }
}
