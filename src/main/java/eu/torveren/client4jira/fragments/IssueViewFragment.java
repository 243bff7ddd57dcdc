/*
 * Shows one issue, either as a tab host with eight section fragments or as a single detail
 * fragment, and provides the issue's options menu. onCreate reads the issue, account and project
 * ids from the arguments and reads the tab preference. onCreateView and every menu action then
 * depend on those values, so onCreate must run first. Menu clicks go through handleMenuItem, which
 * starts activities, shows dialogs or runs background tasks for the current issue. refresh starts
 * at most one IssueRefreshTask at a time, and onDestroy marks the issue viewed.
 */
package eu.torveren.client4jira.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.torveren.client4jira.CommentEdit;
import eu.torveren.client4jira.IssueEdit;
import eu.torveren.client4jira.IssueList;
import eu.torveren.client4jira.IssueView;
import eu.torveren.client4jira.LogWork;
import eu.torveren.client4jira.R;
import eu.torveren.client4jira.SetValues;
import eu.torveren.client4jira.TrackIssue;
import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.base.IndexListener;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.JiraSyncer;
import eu.torveren.client4jira.lib.Refreshable;
import eu.torveren.client4jira.lib.dialogs.AssigneeDialog;
import eu.torveren.client4jira.lib.dialogs.IssueLinkDialog;
import eu.torveren.client4jira.lib.dialogs.WatchersDialog;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.SqlUtils;
import eu.torveren.client4jira.task.DeleteIssuesTask;
import eu.torveren.client4jira.task.IssueRefreshTask;
import eu.torveren.client4jira.task.MarkViewedTask;
import eu.torveren.client4jira.task.UploadAttachmentsTask;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * As an IndexListener it receives subtask counts in notifyIndex, and as a Refreshable it reloads
 * the issue through refresh.
 */
public class IssueViewFragment extends Fragment implements IndexListener, Refreshable {

    /**
     * loadBrowseInfo reads these columns by position (0 key, 1 name, 2 url), so the order here
     * must match those getString indexes.
     */
    private static final String[] PROJECTION = { "key", "name", "url" };

    /**
     * Set only when the issue menu is inflated in onCreateOptionsMenu and null before that;
     * notifyIndex logs an error instead of using it while it is null.
     */
    private MenuItem subtasksMenuItem;
    /**
     * Both ids come from the arguments and are 0 when the key is absent; an accountId of 0 makes
     * loadBrowseInfo skip the account lookup.
     */
    private long accountId;
    private long projectId;

    final List<Object> pendingItems = new LinkedList<>();

    /**
     * An issueId of 0 means no issue: no issue menu is inflated and refreshIfStale does nothing.
     * The field is package-visible because the delete listeners read it.
     */
    long issueId = 0;
    /**
     * The initial true is always replaced in onCreate by the preference, whose default is false.
     */
    boolean showTabs = true;
    FragmentTabHost tabHost;
    /**
     * Keeps the last started task so refresh can tell whether one is still pending or running.
     */
    IssueRefreshTask refreshTask = null;

	/**
	 * The bundle is read later by onCreate for "id", "account_id" and "project_id", and
	 * onCreateView passes it on to each section fragment.
	 */
	public static IssueViewFragment newInstance(Bundle args) {
		IssueViewFragment f = new IssueViewFragment();
		f.setArguments(args);
		return f;
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // With no arguments an empty bundle is used, so getLong returns 0 for all three ids and
        // the fragment behaves as if no issue were shown.
        if (args == null)
        {
            args = new Bundle();
        }

        this.issueId = args.getLong("id");
        this.accountId = args.getLong("account_id");
        this.projectId = args.getLong("project_id");

        JiraLog.debug("Issue ID in ViewFragment: ", this.issueId);

        //////////////////////////////////////////////////////////////////////////////////
        // Determine if we should show detail as a tabbed view

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Read here because onCreateView picks its layout from this flag and runs after onCreate;
        // false gives the single-pane layout.
        showTabs = sp.getBoolean(getString(R.string.pk_ui_issue_detail_tabs), false);

        // Without this call onCreateOptionsMenu and onOptionsItemSelected would not be invoked for
        // this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy()
    {
        // Marks the issue viewed on the shared thread pool after teardown; there is no issueId
        // check, so the task also runs when issueId is 0.
        super.onDestroy();
        (new MarkViewedTask(getActivity())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueId);
    }

    /**
     * In the IssueView activity the existing menu is cleared first. In IssueList nothing is added,
     * and no refresh is checked, while the detail pane exists but is GONE. Otherwise the issue
     * menus are added once, subtasks are counted in tabbed mode, and a stale issue is refreshed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        //Clear the menu if activity is IssueView
        if(getActivity()!=null){
            // Compares canonical class names, so only the exact IssueView class matches and a
            // subclass of it does not.
            if(IssueView.class.getCanonicalName().equals(getActivity().getClass().getCanonicalName())){
                menu.clear();
            }

            //Don't show the menu items when in IssueList and no issue is opened
            else if(IssueList.class.getCanonicalName().equals(getActivity().getClass().getCanonicalName())){
                // If the layout has no detail pane, findViewById returns null and the code goes on
                // to build the menu.
                View detailPane = getActivity().findViewById(R.id.detail_pane);
                if(detailPane != null && detailPane.getVisibility() == View.GONE)
                    return;
            }
        }

        super.onCreateOptionsMenu(menu, inflater);

        //Hide custom menu items if no issue is present
        if(issueId > 0)
        {
            //Sometimes this is called more than once.
            //In that case, don't inflate again
            if( menu.findItem(R.id.m_reload_issue) == null)
            {
                // The reload item is handed to a DrawerActivity host so that the host can reach it
                // later.
                inflater.inflate(R.menu.m_reload_issue, menu);

                if(getActivity() instanceof DrawerActivity)
                {
                    ((DrawerActivity) getActivity()).setReloadIssueMenuItem(menu.findItem(R.id.m_reload_issue));
                }

                inflater.inflate(R.menu.m_issue_view, menu);
                // This is the only place the subtasks item is captured; notifyIndex then toggles
                // its visibility.
                subtasksMenuItem = menu.findItem( R.id.m_issue_set_values_subtasks );
            }



            // Only tabbed mode counts child rows with parent_id equal to issueId. For example, 3
            // rows make the subtasks item visible and 0 rows hide it; in single-pane mode the item
            // keeps its inflated visibility.
            if( showTabs )
            {
                Cursor c = getActivity().getContentResolver().query(IssueTable.CONTENT_URI, SqlUtils.PROJECTION_JIRA_ID,
                                                                    "parent_id=?", SqlUtils.idArgs(issueId), null);
                notifyIndex(c.getCount());
                c.close();
            }
        }

        // Runs on each menu creation that gets past the IssueList early return, so a menu rebuild
        // can also start a refresh.
        refreshIfStale();
    }

    /**
     * Ids that handleMenuItem does not know return false, which leaves them to other handlers such
     * as the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //Try this fragment's options first
        if( this.handleMenuItem( item.getItemId() ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Requires a real issue and lets AppUtils.isSyncDue decide from the two refresh preference
     * keys and this issue's row whether a reload is due.
     */
    private void refreshIfStale()
    {
        if( issueId > 0 && AppUtils.isSyncDue( this.getActivity(), R.string.pk_refresh_issue_detail, R.string.pk_refresh_issue_detail_quiet_period, IssueTable.CONTENT_URI, issueId ) )
        {
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        int layout;
        // showTabs has already been set in onCreate, so the layout and the later branch always
        // agree.
        if( showTabs )
        {
            // This is a tabbed view
            layout = R.layout.tabbed_issue_detail;
        }
        else
        {
            layout = R.layout.issue_view_fragment;
        }

        View v = inflater.inflate(layout, container, false);

        Bundle args = this.getArguments();

        if( args == null )
        {
            args = new Bundle(); // In order to avoid NPEs further down
        }

        if( showTabs )
        {
            JiraLog.debug("Restoring tabs");
            tabHost = (FragmentTabHost) v.findViewById(R.id.tabhost);
            // setup must come before addTab. The child fragment manager keeps the tab fragments
            // nested inside this fragment and R.id.realtabcontent receives them.
            tabHost.setup(this.getActivity(), this.getChildFragmentManager(), R.id.realtabcontent );

            // Every tab gets the same args bundle, so each section fragment reads the same issue,
            // account and project ids; the short strings are the tab tags.
            addTab("d", R.string.detail, IssueDetailFragment.class, args);
            addTab("c", R.string.comments, CommentsListFragment.class, args);
            addTab("a", R.string.attachments, AttachmentsListFragment.class, args);
            addTab("s", R.string.subtasks, SubtasksListFragment.class, args);
            addTab("l", R.string.links, LinkedIssuesListFragment.class, args);
            addTab("w", R.string.worklog, WorklogFragment.class, args);
            addTab("wa", R.string.watchers, WatchersFragment.class, args);
            addTab("h", R.string.history, HistoryListFragment.class, args);

            AppUtils.styleTabs( this.getActivity(), tabHost );
        }
        else
        {
            // Runs only on first creation; after recreation the fragment manager restores the
            // detail fragment, so adding it again would duplicate it. It uses this fragment's own
            // manager, not the child one.
            if( savedInstanceState == null )
            {
                JiraLog.debug("Restoring fragment");
                IssueDetailFragment fragment = IssueDetailFragment.newInstance(args);
                getFragmentManager().beginTransaction().replace(R.id.tabcontent, fragment ).commit();
            }
        }

        return v;
    }

    /**
     * Valid only in tabbed mode, because tabHost is assigned only there and is otherwise null.
     */
    protected void addTab(String tabTag, int textId, Class fragmentClass, Bundle args)
    {
        tabHost.addTab(tabHost.newTabSpec(tabTag).setIndicator(getString(textId)), fragmentClass, args);
    }

    /**
     * A new task starts only when none exists or the last one has FINISHED; a call made while a
     * task is pending or running is ignored. The method returns true in every case.
     */
    @Override
    public boolean refresh()
    {
        // only execute once per attach
        if(refreshTask == null || refreshTask.getStatus().equals(AsyncTask.Status.FINISHED))
        {
            refreshTask = new IssueRefreshTask( this.getActivity() );
            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueId);
        }
        return true;
    }

    /**
     * Builds a text/plain send intent whose subject is the issue key and whose text is "KEY:
     * name", a CRLF, then the browse URL. It returns null when loadBrowseInfo finds no key.
     */
    private Intent createShareIntent() {
        Map<String, String> issueData = loadBrowseInfo();
        if(issueData != null) {

            Intent createEventIntent = new Intent( Intent.ACTION_SEND );
            createEventIntent.setType( "text/plain" );
            createEventIntent.putExtra(Intent.EXTRA_SUBJECT, issueData.get("issueKey"));
            createEventIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    issueData.get("issueKey")
                            + ": "
                            + issueData.get("issueName")
                            + "\r\n"
                            + issueData.get("browseUrl"));

            return createEventIntent;
        }
        return null;
    }

    /**
     * Returns null when the issue row is missing or its key is null. Otherwise it returns the key,
     * the name and a browse URL built from the account's base_url, or from the issue's own URL
     * when there is no account or no base_url.
     */
    private Map<String, String> loadBrowseInfo() {
        String issueKey = null;
        String issueName = null;
        String issueUrl = null;
        Cursor c = getActivity().getContentResolver()
                .query(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId),
                        PROJECTION, null, null, null);

        String baseUrl = null;
        String browseUrl = null;
        if (c.moveToFirst()) {
            issueKey = c.getString(0);
            issueName = c.getString(1);
            issueUrl = c.getString(2);
        }
        c.close();
        if (issueKey != null) {
            if (accountId > 0) {
                c = getActivity()
                        .getContentResolver()
                        .query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId),
                                new String[]{"base_url"}, null, null, null);
                // On a fresh cursor moveToNext moves to the first row, exactly like moveToFirst.
                if (c.moveToNext()) {
                    baseUrl = c.getString(0);
                }
                c.close();
            }

            if (baseUrl == null) {
                // No account base URL, so take the host from the issue's own URL
                Uri uri = Uri.parse(issueUrl);
                browseUrl = uri.getScheme() + "://"
                        + uri.getAuthority() + "/browse/" + issueKey;
            } else {
                // Exactly one slash always ends up before "browse": "base/" gets "browse/KEY" and
                // "base" gets "/browse/KEY".
                browseUrl = baseUrl + (baseUrl.endsWith("/") ? "browse/" : "/browse/")
                        + issueKey;
            }

            Map<String, String> issueData = new HashMap<>();
            issueData.put("issueKey", issueKey);
            issueData.put("issueName", issueName);
            issueData.put("browseUrl", browseUrl);

            return issueData;
        }
        return null;
    }

    /**
     * Returns true for every id listed in the switch, even when the action ends early with a toast
     * or finds no data, and false for any other id. Two argument bundles are prepared because the
     * consumers expect the issue id in different forms.
     */
    public boolean handleMenuItem(int itemId)
	{
        boolean bHandled = false;
        Bundle bundle = new Bundle();
        bundle.putLong("project_id", this.projectId);
        bundle.putLong("account_id", this.accountId);
        // SetValues and the watchers and assignee dialogs receive the id as a one-element array,
        // while the link dialog gets a plain long in linkDialogBundle.
        bundle.putLongArray("id", new long[]{issueId});

        Bundle linkDialogBundle = new Bundle();
        linkDialogBundle.putLong("project_id", this.projectId);
        linkDialogBundle.putLong("account_id", this.accountId);
        linkDialogBundle.putLong("id", this.issueId);

        Intent intent;

        switch( itemId ) {
            // Browse issue in JIRA item
            case R.id.m_issue_view_in_browser:
                Map<String, String> issueData = this.loadBrowseInfo();
                if( issueData != null )
                {
                    Intent browseIntent = new Intent(Intent.ACTION_VIEW);
                    browseIntent.setData(Uri.parse(issueData.get("browseUrl")));
                    this.startActivity(browseIntent);
                }
                // The item counts as handled even when no browse data exists and no browser is
                // opened.
                bHandled = true;
                break;

            // Share item
            case R.id.m_issue_share:
                intent = createShareIntent();
                if( intent != null )
                {
                    startActivity(Intent.createChooser(intent, getString(R.string.ttl_share_issue)));
                }
                bHandled = true;
                break;

            case R.id.m_reload_issue:
                refresh();
                bHandled = true;
                break;

            // Edit item
            case R.id.m_edit_issue:
                // A network state of -1 blocks editing with a toast; set values and subtask values
                // use the same check.
                if( AppUtils.getSyncNetworkState( getActivity() ) == -1 )
                {
                    // We don't want to do this with no network
                    Toast.makeText(getActivity(), R.string.err_network_not_available, Toast.LENGTH_SHORT).show();

                    bHandled = true;
                    break;
                }
                intent = new Intent(getActivity(), IssueEdit.class);
                // The value 2000 serves both as the OPERATION extra and as the request code, but
                // onActivityResult here acts only on 22000.
                intent.putExtra("OPERATION", 2000);
                intent.putExtra("id", issueId);
                startActivityForResult(intent, 2000);
                bHandled = true;
                break;

            // Transition item
            case R.id.m_issue_transition:
                AppUtils.syncIssue( getActivity(), accountId, projectId, issueId );
                bHandled = true;
                break;

            // Set values item
            case R.id.m_issue_set_values:
                if( AppUtils.getSyncNetworkState( getActivity() ) == -1 )
                {
                    // We don't want to do this with no network
                    Toast.makeText(getActivity(), R.string.err_network_not_available, Toast.LENGTH_SHORT).show();

                    bHandled = true;
                    break;
                }
                intent = new Intent(getActivity(), SetValues.class);
                intent.putExtras(bundle);
                startActivity(intent);
                bHandled = true;
                break;

            case R.id.m_issue_set_values_subtasks:
                if( AppUtils.getSyncNetworkState( getActivity() ) == -1 )
                {
                    // We don't want to do this with no network
                    Toast.makeText(getActivity(), R.string.err_network_not_available, Toast.LENGTH_SHORT).show();

                    bHandled = true;
                    break;
                }
                intent = new Intent(getActivity(), SetValues.class);
                // Reuses the issue bundle and adds EXTRA_SUBTASKS, so SetValues is opened for the
                // subtasks rather than for the issue itself.
                bundle.putBoolean("EXTRA_SUBTASKS", true);
                intent.putExtras(bundle);
                startActivity(intent);
                bHandled = true;
                break;

            // Watch item
            case R.id.m_issue_watch:
                WatchersDialog watchersDialog = new WatchersDialog();
                watchersDialog.setArguments(bundle);
                watchersDialog.show(this.getFragmentManager(), "WatchersDialog");
                bHandled = true;
                break;

            // Assign item
            case R.id.m_issue_assign:
                AssigneeDialog assignUserDialog = new AssigneeDialog();
                assignUserDialog.setArguments(bundle);
                assignUserDialog.show(getFragmentManager(), "AssignUserDialog");
                bHandled = true;
                break;

            // Track item
            case R.id.m_issue_track:
                intent = new Intent(getActivity(), TrackIssue.class);
                intent.putExtra("id", issueId);
                startActivity(intent);
                bHandled = true;
                break;

            // Log work item
            case R.id.m_issue_log_work:
                intent = new Intent(getActivity(), LogWork.class);
                intent.putExtra("project_id", projectId);
                intent.putExtra("account_id", accountId);
                intent.putExtra("id", issueId);
                startActivity(intent);
                bHandled = true;
                break;

            // Comment item
            case R.id.m_issue_comment:
                intent = new Intent(getActivity(), CommentEdit.class);
                intent.putExtra("OPER", 0);
                intent.putExtra("id", issueId);
                startActivity(intent);
                bHandled = true;
                break;

            // Delete item
            case R.id.m_issue_delete:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The default of TRUE keeps the confirmation until "Always" sets the preference to
                // false. "Yes" deletes through DeleteConfirmListener, "Always" also switches the
                // confirmation off, and "No" only closes the dialog.
                if( sp.getBoolean(getActivity().getString(R.string.pk_confirm_issue_delete), Boolean.TRUE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getActivity().getString(R.string.msg_delete_issue)
                            + "\r\n" + getActivity().getString(R.string.dlg_confirm_are_you_sure));
                    builder.setTitle(R.string.ttl_confirm_delete_issue);
                    builder.setPositiveButton(R.string.yes,
                            new DeleteConfirmListener(this));
                    builder.setNeutralButton(R.string.always,
                            new DeleteAlwaysListener(this, sp));
                    builder.setNegativeButton(R.string.no, null);
                    builder.create().show();
                }
                else{
                    // With confirmation turned off, the delete task runs at once, through execute
                    // rather than the thread pool executor.
                    new DeleteIssuesTask(getActivity()).execute(issueId);
                }

                bHandled = true;
                break;

            // Add link item
            case R.id.m_issue_link:
                IssueLinkDialog issueLinkDialog = new IssueLinkDialog();
                issueLinkDialog.setArguments(linkDialogBundle);
                issueLinkDialog.show(getFragmentManager(), "LinksDialog");
                bHandled = true;
                break;

            // Add attachment
            case R.id.m_issue_attachment:
                Intent filesApp = new Intent(Intent.ACTION_GET_CONTENT);
                filesApp.setType("*/*");
                filesApp.addCategory(Intent.CATEGORY_OPENABLE);
                Intent selectIntent;

                Intent samsungFilesApp = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                samsungFilesApp.putExtra("CONTENT_TYPE", "*/*");
                samsungFilesApp.addCategory(Intent.CATEGORY_DEFAULT);

                // When the Samsung picker resolves it becomes the chooser's main target and the
                // generic picker is added as an initial intent; otherwise only the generic picker
                // is offered.
                if( this.getActivity().getPackageManager().resolveActivity(samsungFilesApp, 0) != null)
                {
                    // If the Samsung file manager is available offer the others as initial options
                    selectIntent = Intent.createChooser(samsungFilesApp, getResources().getString(R.string.add_attachment));
                    selectIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { filesApp });
                }
                else
                {
                    // Otherwise offer only the generic content picker
                    selectIntent = Intent.createChooser(filesApp, getResources()
                            .getString(R.string.add_attachment));
                }

                try {
                    // The request code 22000 is what onActivityResult checks to start the upload;
                    // if no activity can handle the chooser, a toast is shown.
                    startActivityForResult(selectIntent, 22000);
                }
                catch( ActivityNotFoundException ex )
                {
                    Toast.makeText(getActivity(), R.string.err_no_filemanager, Toast.LENGTH_SHORT).show();
                }

                bHandled = true;
                break;

            // View history item
            case R.id.m_issue_fetch_history:
                // A new JiraSyncer is created for each request to fetch this issue's history.
                JiraSyncer syncer = new JiraSyncer();
                syncer.fetchIssueHistory( getActivity(), issueId );
                bHandled = true;
                break;
        }
        
        return bHandled;
	}

    /**
     * Only an OK result for request 22000 is handled. A null data intent throws inside the try
     * block and is logged, which leaves uriArray null and shows the upload failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // An attachment was selected
        if( resultCode == Activity.RESULT_OK &&
            requestCode == 22000 )
        {
            Uri[] uriArray = null;

            try
            {
                // Only the single URI from getData is uploaded.
                uriArray = new Uri[] {data.getData()};
            }
            catch( Exception e ) // = NPE
            {
                JiraLog.logThrowable(e);
            }

            if( uriArray != null )
            {
                (new UploadAttachmentsTask(this.getActivity(), uriArray)).execute(issueId);
            }
            else
            {
                Toast.makeText(getActivity(), R.string.err_failed_to_upload_attachment, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called with the subtask count from onCreateOptionsMenu. A count above 0 shows the subtasks
     * item and 0 hides it; if the menu has not been inflated yet, only an error is logged.
     */
    @Override
    public void notifyIndex(int count) {
        if(subtasksMenuItem != null) {
        //If there are subtasks, make the subtasks menu item visible
        subtasksMenuItem.setVisible(count > 0);
        }
        else
            JiraLog.error("Attempt to set subtask menu but is null");

    }

    @SuppressWarnings("unused")
	public long getIssueId()
	{
		return issueId;
	}
}
