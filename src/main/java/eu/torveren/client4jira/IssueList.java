/*
 * Shows a list of issues in one of several modes chosen by the launching intent: a saved filter,
 * search results, fixed collections such as starred or unread issues, or the issues of a component
 * or version. onCreate works out the mode and its id, detects whether a detail pane is shown
 * beside the list, and reads the title and subtitle from the content provider. createListFragment
 * picks the fragment class for the mode and hands it the intent extras. A picked issue reaches
 * saveState, which either fills the detail pane or starts IssueView. The buttons inside the detail
 * pane act on whatever IssueViewFragment that pane currently holds.
 */
package eu.torveren.client4jira;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import eu.torveren.client4jira.base.BaseListFragment;
import eu.torveren.client4jira.base.ListDetailActivity;
import eu.torveren.client4jira.base.Persistable;
import eu.torveren.client4jira.fragments.IssueListFragment;
import eu.torveren.client4jira.fragments.IssueViewFragment;
import eu.torveren.client4jira.fragments.IssuesListFragment;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.ItemChangeListener;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraSyncer;
import eu.torveren.client4jira.lib.ProgressListener;
import eu.torveren.client4jira.lib.dialogs.NewIssueDialog;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.ComponentTable;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProjectTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.provider.VersionTable;

public class IssueList extends ListDetailActivity implements Persistable, ItemChangeListener, ProgressListener {

    /**
     * Columns read from a component or version row in modes 10 and 11; only index 0, the name, is
     * used, as the title.
     */
    private static final String[] LIST_PROJECTION = {"name", "last_refresh"};
    private String searchQuery;
    /**
     * The mode codes: 0 filter, 1 search results, 2 to 6 fixed collections, 10 version, 11
     * component; hasSearch, hasRefresh and createListFragment all branch on it.
     */
    private int listMode = 0;
    /**
     * Row id of the filter, component or version being listed; it stays 0 in search mode, and
     * startActivity forwards it to searches started from here.
     */
    private long id = 0L;
    String title = null;
    String subtitle = null;
    /**
     * True only when the layout has a detail pane with no tag; isDirty returns it to choose
     * between in-pane details and a new activity.
     */
    private boolean dualPane = false;

    public void starClick(View view) {
        // Flips the "star" column of the issue behind the tapped list row.
        AppUtils.toggleBooleanColumnInList(this, view, IssueTable.CONTENT_URI, "star");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String action = intent.getAction();
        // A framework search and a Google search action both open search results; only the other
        // modes read "issue_list_mode" and "id" from the intent.
        if (Intent.ACTION_SEARCH.equals(action) || "com.google.android.gms.actions.SEARCH_ACTION".equals(action)) {
            // Search results
            listMode = 1;
        } else {
            listMode = intent.getIntExtra("issue_list_mode", 0);
            id = intent.getLongExtra("id", 0L);
        }
        JiraLog.debug("IssueList Activity, mode: ", listMode);

        // The mode and id are set before this call, so any of this class's overrides that the base
        // runs during it already see the final mode.
        super.onCreate(savedInstanceState);
        View fragFrame = findViewById(R.id.detail_pane);
        if (fragFrame != null) {
            String tag = (String) fragFrame.getTag();
            JiraLog.debug("TAG ", tag);
            // A pane that is present but tagged counts as single pane, so details then open in
            // their own activity.
            dualPane = tag == null;
            JiraLog.debug("Running in dual pane mode: ", dualPane);
        } else {
            dualPane = false;
            JiraLog.debug("NOT Running in dual pane mode");
        }

        // projectId and accountId are inherited fields read only after super.onCreate; a project
        // row supplies both the account id and the subtitle.
        if (projectId > 0) {
            Cursor get = getContentResolver().query(ContentUris.withAppendedId(ProjectTable.CONTENT_URI, projectId), new String[] {"account_id", "name"}, null, null, null);
            if (get.moveToFirst()) {
                accountId = get.getLong(0);
                subtitle = get.getString(1);
            }
            get.close();
        } else if (accountId > 0) {
            // The account row is looked up by the intent's "account_id" extra, and its name
            // becomes the subtitle.
            final Uri getaccountUri = ContentUris.withAppendedId(AccountTable.CONTENT_URI, intent.getLongExtra("account_id", 0L));
            final Cursor cur = getContentResolver().query(getaccountUri, SqlUtils.PROJECTION_NAME, null, null, null);
            if (cur.moveToFirst()) {
                subtitle = cur.getString(0);
            }
            cur.close();
        }

        switch(listMode) {
            case 0: {
                // Filter
                final Uri filterUri = ContentUris.withAppendedId(FilterTable.CONTENT_URI, id);
                final Cursor cur = getContentResolver().query(filterUri, SqlUtils.PROJECTION_NAME, null, null, null);
                if (cur.moveToFirst()) {
                    title = cur.getString(0);
                }
                cur.close();
                break;
            }
            case 1:
                searchQuery = intent.getStringExtra(SearchManager.QUERY);
                title = getString(R.string.search_results);
                // The query text replaces any account or project subtitle set above.
                subtitle = searchQuery;
                break;
            case 2:
                title = getString(R.string.starred_issues);
                break;
            case 3:
                title = getString(R.string.unread_issues);
                break;
            case 4:
                title = getString(R.string.discussed_issues);
                break;
            case 5:
                title = getString(R.string.m_issue_tracked);
                break;
            case 6:
                title = getString(R.string.m_watched_issues);
                break;
            case 11:
            case 10:
                // Component (11) or version (10)
                final Uri getaccountUri = ContentUris.withAppendedId((listMode == 11) ? ComponentTable.CONTENT_URI : VersionTable.CONTENT_URI, id);
                final Cursor cur = getContentResolver().query(getaccountUri, LIST_PROJECTION, null, null, null);
                if (cur.moveToFirst()) {
                    title = cur.getString(0);
                }
                cur.close();
                break;
        }
        // Title and subtitle are only applied when a value was found, so an unknown mode or a
        // missing row leaves the defaults.
        if (title != null) {
            setTitle(title);
        }
        if (subtitle != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final SharedPreferences prefs = getSharedPreferences();
        final int numLaunches = prefs.getInt(getString(R.string.pk_count_launch), 0);
        final boolean wouldPayAnswered = prefs.getBoolean("would_pay_answered", false);

        // The prompt shows on every resume from the 16th counted launch on, until
        // "would_pay_answered" becomes true.
        if (!wouldPayAnswered && numLaunches > 15) {
            final AlertDialog.Builder wouldPayBuilder = new AlertDialog.Builder(this);
            wouldPayBuilder.setTitle(R.string.would_pay_title);
            WouldPayChoiceListener choiceListener = new WouldPayChoiceListener(this);
            // Item 0 is preselected; the choice listener keeps the pick so the OK listener can act
            // on it.
            wouldPayBuilder.setSingleChoiceItems(R.array.would_pay_options, 0, choiceListener);
            wouldPayBuilder.setPositiveButton(android.R.string.ok, new WouldPayDialogListener(this, choiceListener, prefs, this));
            AlertDialog wouldPayDialog = wouldPayBuilder.create();
            wouldPayDialog.show();
        }
    }

    @Override
    protected BaseListFragment createListFragment() {
        BaseListFragment fragment = null;

        // Modes 0 to 6 use IssuesListFragment; components, versions and any other mode fall to
        // IssueListFragment.
        switch (listMode) {
            case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 0:
                case 1:
                    fragment = new IssuesListFragment();
                break;
            default:
                fragment = new IssueListFragment();
                break;
        }

        // The fragment gets every intent extra plus the resolved mode, which in search mode is not
        // in the intent, and the filter_updated flag, false if absent.
        Bundle bundle = getIntent().getExtras();
        bundle.putInt("issue_list_mode", listMode);
        bundle.putBoolean("filter_updated", getIntent().getBooleanExtra("filter_updated", false));
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onProgress(int progress) {
        final TextView tv2 = (TextView)findViewById(R.id.info2);
        final View listInfo = findViewById(R.id.list_info);
        // A positive count shows the info bar with the plural text, for example 1 picks the
        // singular form; 0 or less hides the bar.
        if (progress > 0) {
            tv2.setText(getResources().getQuantityString(R.plurals.issues_count, progress, progress));
            listInfo.setVisibility(View.VISIBLE);
        } else {
            listInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated menu rebuilds from adding the new-issue item twice; the
        // base items are added before it.
        menu.clear();
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.m_new_issue, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.m_issue_new:
            // The new-issue dialog starts from the current account and project, which may be 0
            // when the list has none.
            final NewIssueDialog dialog = NewIssueDialog.newInstance(accountId, projectId);
            dialog.show(getSupportFragmentManager(), "dialog");
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected boolean hasViewMenu() {
        return false;
    }

    @Override
    protected boolean hasSearch() {
        // Search is hidden for components, versions and search results.
        return (listMode != 11 && listMode != 10 && listMode != 1);
    }

    @Override
    protected boolean hasRefresh() {
        // Refresh is offered only for filters, components and versions.
        return (listMode == 0 || listMode == 11 || listMode == 10);
    }

    @Override
    public void onItemChanged(Long accountId, Long projectId, Long issueId) {
        // A changed item opens the issue create screen for that account, project and issue.
        AppUtils.openIssueCreate(this, accountId, projectId, issueId);
    }

    @Override
    public void saveState(Bundle data) {
        JiraLog.debug("LIST ITEM CLICK");
        if (findViewById(R.id.detail_pane) != null && isDirty()) {
            // Replace existing fragment
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_pane, IssueViewFragment.newInstance(data), "detail")
                    .commit();
        } else {
            final Intent intent = new Intent(this, IssueView.class);
            intent.putExtras(data);
            startActivity(intent);
        }
    }

    @Override
    public boolean isDirty() {
        return dualPane;
    }

    public void showDetailFragment(long issueId) {
        // Puts an empty IssueViewFragment in the detail pane in dual pane; in single pane nothing
        // happens.
        if (findViewById(R.id.detail_pane) != null && isDirty()) {
            // Replace existing fragment with an empty one
            final IssueViewFragment fragment = IssueViewFragment.newInstance(new Bundle());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_pane, fragment, "detail")
                    .commit();
        }
    }

    public long getId() {
        return id;
    }

    public void showParent(View view) {
        // The view's tag must hold a Long parent issue id; a different tag type fails the cast,
        // and a null tag fails unboxing.
        final long parentId = (Long)view.getTag();
        AppUtils.openIssue(view.getContext(), parentId);
    }

    @Override
    public void startActivity(Intent intent) {
        // Only search intents get the current id, so a search started from this list carries the
        // filter, component or version id.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.putExtra("id", id);
        }
        super.startActivity(intent);
    }

    public void expandComment(View view) {
        // A comment view expands to 10 lines and a history view to 3.
        AppUtils.setMaxLinesCompat((TextView)view, 10);
    }

    public void expandHistory(View view) {
        AppUtils.setMaxLinesCompat((TextView)view, 3);
    }

    public void stopTracking(View view) {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_pane);
        // These detail-pane actions do nothing unless the pane holds an IssueViewFragment, whose
        // issue id is used.
        if (fragment != null && fragment instanceof IssueViewFragment) {
            final long issueId = ((IssueViewFragment)fragment).getIssueId();

            Intent intent = new Intent(this, TrackIssue.class);
            intent.putExtra("id", issueId);
            startActivity(intent);
        }
    }

    public void fetchIssueHistory(View view) {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.detail_pane);
        if (fragment != null && fragment instanceof IssueViewFragment) {
            final long issueId = ((IssueViewFragment)fragment).getIssueId();

            final JiraSyncer syncer = new JiraSyncer();
            // The history fetch runs through JiraSyncer with this activity as context.
            syncer.fetchIssueHistory(this, issueId);
        }
    }
}
