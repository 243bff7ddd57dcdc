/*
 * Shows one issue and its related records by running a set of cursor loaders against the app's
 * content provider. Each loader id picks a query in onCreateLoader, and the finished cursor is
 * sent back by the same id through populate into one section of the inflated layout. onCreate
 * reads the issue id, formats and preferences. onCreateView looks up the section containers.
 * onResume starts the loaders, so every populate branch depends on both earlier steps.
 * Context-menu handlers are created as sections fill, kept on the fragment, and offered each
 * chosen menu item in turn.
 */
package eu.torveren.client4jira.fragments;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.base.BaseFragment;
import eu.torveren.client4jira.base.IndexListener;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.lib.adapters.AttachmentMenuHandler;
import eu.torveren.client4jira.lib.adapters.CommentMenuHandler;
import eu.torveren.client4jira.lib.adapters.FileSizeViewBinder;
import eu.torveren.client4jira.lib.adapters.ImageViewBinder;
import eu.torveren.client4jira.lib.adapters.IssueLinkViewBinder;
import eu.torveren.client4jira.lib.adapters.LinkMenuHandler;
import eu.torveren.client4jira.lib.adapters.NotDownloadedHighlighter;
import eu.torveren.client4jira.lib.adapters.QueuedHighlighter;
import eu.torveren.client4jira.lib.adapters.TimeRangeBinder;
import eu.torveren.client4jira.lib.adapters.TimeViewBinder;
import eu.torveren.client4jira.lib.adapters.UnsentHighlighter;
import eu.torveren.client4jira.lib.adapters.WatcherMenuHandler;
import eu.torveren.client4jira.lib.adapters.WorklogMenuHandler;
import eu.torveren.client4jira.provider.CommentTable;
import eu.torveren.client4jira.provider.HistoryTable;
import eu.torveren.client4jira.provider.IssueField;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.SqlUtils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * The fragment is its own LoaderCallbacks for every loader it starts, so all query creation and
 * result handling is keyed on the integer loader id shared by reload, onCreateLoader, populate and
 * onDestroy.
 */
public class IssueDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Locale number format from NumberFormat.getNumberInstance, used only for custom fields whose
     * type is "number", so 1234.5 can show with the locale's grouping and decimal marks.
     */
    private NumberFormat	         numberFormat;
    /**
     * Date and time formats taken from the device's date and time settings in onCreate; the date
     * format is used by due-date rows and custom "date" and "datetime" fields.
     */
    private java.text.DateFormat	   dateFormat;
    private java.text.DateFormat	   timeFormat;
    /**
     * Holds the header rows, and also gets one holder layout per custom field appended at run
     * time, each tagged "ID-" plus the field's jira_id so later deliveries can find and update it.
     */
    LinearLayout issueDetailLayout;
    /**
     * Section containers are looked up in onCreateView; populate clears each one with
     * removeAllViews before refilling it, so a repeated delivery replaces rows instead of
     * appending duplicates.
     */
    LinearLayout  commentsLayout;
    LinearLayout  attachmentsLayout;
    LinearLayout  linksLayout;

    LinearLayout worklogLayout;
    LinearLayout watchersLayout;
    LinearLayout historyLayout;
    LinearLayout subtasksLayout;
    /**
     * Read from the "id" argument in onCreate and used as the selection value of every query and
     * as the issue passed to the menu handlers; stays null when the fragment has no arguments.
     */
    Long          issueId;

    /**
     * Taken from the header cursor's parent_id column; a value above zero makes populate query the
     * parent issue and show its summary block.
     */
    private Long                 parentId;
    /**
     * Each handler is created the first time its section is filled, then reused across reloads.
     * onContextItemSelected offers it a chosen menu item only when it is non-null.
     */
    private CommentMenuHandler commentsMenuListener;
    private LinkMenuHandler      linksMenuListener;
    private WatcherMenuHandler   watchersMenuListener;
    private AttachmentMenuHandler attachmentsMenuListener;
    private WorklogMenuHandler   worklogMenuListener;
    /**
     * Projection for the parent-issue lookup; populate reads the result by position, so the order
     * here fixes what goes where: 0 key on the button, 1 name as summary, then assignee, issue
     * type and status.
     */
    private static final String[]          COLUMNS = new String[] { "key", "name",
            IssueField.ASSIGNEE.toLowerName(), IssueField.ISSUE_TYPE.toLowerName(),
            IssueField.STATUS.toLowerName() };

    /**
     * One shared wrap-content params object set on both the label and the value view of every
     * custom field holder.
     */
    private final LayoutParams rowLayoutParams  = new LayoutParams(
                                                                                   LayoutParams.WRAP_CONTENT,
                                                                                   LayoutParams.WRAP_CONTENT);
    private SharedPreferences    prefs;
    /**
     * Replaced in onCreate by the stored preference, which defaults to false; when true, reload
     * starts only the header-side loaders and the other sections are not loaded by this fragment.
     */
    private boolean              tabsEnabled    = true;

    /**
     * Background for odd-numbered rows in every list section; onCreate swaps in the dark variant
     * when the activity uses the dark theme.
     */
    private int                    alternateRowBackground = R.drawable.alt_row_background;



    /**
     * Every loader delivers here; populate routes the cursor by loader.getId(), so one method
     * serves all thirteen query kinds.
     */
    @Override
    public void onLoadFinished(
            Loader<Cursor> loader, Cursor data)
    {
        populate(loader, data);
    }

    /**
     * Prepares state that later callbacks read: the issue id, date, time and number formats, the
     * preferences and the row background.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        JiraLog.debug("ISSUE DETAIL");      
        // Without arguments issueId is left null, and the id-based queries built later rely on it
        // being set.
        if(getArguments()!=null)
        {
          issueId=getArguments().getLong("id");
          JiraLog.debug("Issue ID in Issue Detail: ",issueId);
        }
        // android.text.format.DateFormat follows the user's 12/24-hour and date order settings
        // rather than a fixed pattern.
        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
        numberFormat = NumberFormat.getNumberInstance();

        prefs = getSharedPreferences();
        
        // Read once per fragment creation, so changing the tabs preference takes effect only when
        // the fragment is created again.
        tabsEnabled = prefs.getBoolean(getString(R.string.pk_ui_issue_detail_tabs), false);
        
        if(AppUtils.isDarkTheme(getActivity()))
            alternateRowBackground = R.drawable.alt_row_background_dark;
    }

    /**
     * Only inflates and caches the section containers; nothing is filled here, because data
     * arrives later through the loaders started in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState)
    {
      View v = inflater.inflate(R.layout.issue_detail, container,
        false);
      
      issueDetailLayout=(LinearLayout)v.findViewById(R.id.issue_detail);      
      commentsLayout=(LinearLayout)v.findViewById(R.id.issue_detail_comments);
      attachmentsLayout=(LinearLayout)v.findViewById(R.id.issue_detail_attachments);
      linksLayout=(LinearLayout)v.findViewById(R.id.issue_detail_links);
      worklogLayout= (LinearLayout)v.findViewById(R.id.issue_detail_worklog);
      watchersLayout=  (LinearLayout)v.findViewById(R.id.issue_detail_watchers);  
      subtasksLayout=(LinearLayout)v.findViewById(R.id.issue_detail_subtasks);
      historyLayout=(LinearLayout)v.findViewById(R.id.issue_detail_history);
      return v;
    }

    /**
     * Starts or reconnects the loaders each time the fragment comes to the foreground; initLoader
     * reuses an existing loader with the same id and re-delivers its last cursor rather than
     * running a new query.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        reload();
    }

    /**
     * Header, components, versions, labels and custom fields are always started; the remaining
     * seven sections are started only when tabs are off.
     */
    private void reload()
    {

        JiraLog.debug("RELOAD DATA, id ",issueId);
        // header, components, fix versions, affects versions, labels, custom fields
        getLoaderManager().initLoader(70, null,this);
        getLoaderManager().initLoader(73, null, this);
        getLoaderManager().initLoader(74, null,this);
        getLoaderManager().initLoader(75, null, this);
        getLoaderManager().initLoader(76, null, this);
        getLoaderManager().initLoader(81, null, this);

        // without tabs the remaining sections are shown here as well
        if(!tabsEnabled)
        {
            JiraLog.debug("Loading all data");
          
        getLoaderManager().initLoader(72, null, this);

        getLoaderManager().initLoader(78, null, this);
        
        getLoaderManager().initLoader(77, null, this);
        getLoaderManager().initLoader(80, null, this);
        getLoaderManager().initLoader(79, null, this);
        getLoaderManager().initLoader(82, null, this);
        getLoaderManager().initLoader(86, null, this);
            
        }
    }

    /**
     * Maps each loader id to a CursorLoader query scoped to issueId; any id not listed returns
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id,
            Bundle args)
    {
        Loader<Cursor> loader = null;
        switch (id)
        {
            case 70: // issue header
                // The issue view's URI with the id appended selects a single issue, so an issueId
                // of 42 queries the ISSUE view URI ending in /42, and populate reads only the
                // first row.
                loader=new CursorLoader(getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE.uri,issueId), null, null, null, null);
                break;

            case 72: // comments
                // Comments are filtered by issue_id and ordered by their created column, so they
                // appear oldest first in the order the provider returns for ascending sort.
                loader=new CursorLoader(getActivity(), CommentTable.CONTENT_URI, null, "issue_id=?", SqlUtils.idArgs(issueId), "created");
                break;

            case 73: // components
                loader=new CursorLoader(getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE_COMPONENTS.uri, issueId), null, null, null, null);
                break;

            case 74: // fix versions
                loader=new CursorLoader(getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE_FIX_VERSIONS.uri, issueId), null, null, null, null);
                break;

            case 75: // affects versions
                loader=new CursorLoader(getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE_AFFECTS_VERSIONS.uri, issueId), null, null, null, null);
                break;

            case 76: // labels
                loader=new CursorLoader(getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE_LABELS.uri, issueId), null, null, null, null);
                break;

            case 77: // linked issues
                // A link row matches when this issue is on either side, so twoIdArgs supplies the
                // same id for both placeholders; rows are sorted by inward key, then outward key.
                loader=new CursorLoader(getActivity(), ProviderView.ISSUE_LINKED_ISSUES.uri, null, "inward_issue=? OR outward_issue=?",
                        SqlUtils.twoIdArgs(issueId, issueId),
                        "inward_key, outward_key");
                break;

            case 78: // attachments
                loader=new CursorLoader(getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE_ATTACHMENTS.uri, issueId), null, null, null, null);
                break;
            case 79: // watchers
                // Watchers are sorted by display_name, which is also the only column the watcher
                // rows show.
                loader=new CursorLoader(getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE_WATCHERS.uri, issueId), null, null, null, "display_name");
                break;
            case 80: // worklog
                // Worklog entries are filtered by issue_id and sorted by their started time.
                loader=new CursorLoader(getActivity(), ProviderView.ISSUE_WORKLOG.uri, null, "issue_id=?", SqlUtils.idArgs(issueId), "started");
                break;
            case 81: // custom fields
                loader=new CursorLoader(getActivity(), ContentUris.withAppendedId(ProviderView.ISSUE_CUSTOM_FIELDS.uri, issueId), null, null, null, null);
                break;

            case 82: // subtasks
                // Subtasks are issues whose parent_id equals this issue, read from the same ISSUE
                // view as the header and ordered by key.
                loader=new CursorLoader(getActivity(), ProviderView.ISSUE.uri, null, "parent_id=?", SqlUtils.idArgs(issueId), "key");
                break;

            case 86: // history
                // History rows are filtered by issue_id with no sort order, so they appear in
                // whatever order the provider returns.
                loader=new CursorLoader(getActivity(), HistoryTable.CONTENT_URI, null, "issue_id=?", SqlUtils.idArgs(issueId), null);
                break;
        }

        return loader;
    }

    /**
     * Fills one section per call, chosen by the loader id; each section is independent, so cursors
     * may arrive in any order and the same section may be rebuilt many times.
     */
    public void populate(Loader<Cursor> loader, Cursor cursor)
    {
    
      // Read on every delivery, so a change to the web-view preference applies the next time a
      // cursor arrives.
      final boolean useWebView=prefs.getBoolean(getActivity().getString(R.string.pk_ui_use_webview), false);
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        switch (loader.getId())
        {
            case 70:

                JiraLog.debug("Loaded ISSUE header");
                // An empty header cursor leaves every header row as it was.
                if(cursor.moveToFirst())
                {
                    int columnIndex = 0;

                    // Timestamp rows go through showTimestampRow, which hides the row for a value
                    // of 0 or less instead of showing the epoch date.
                    columnIndex=cursor.getColumnIndex("last_refresh");                    
                    showTimestampRow(R.id.lv_refreshed, R.string.refreshed, cursor.getLong(columnIndex));
                    
                    columnIndex=cursor.getColumnIndex("created");                    
                    showTimestampRow(R.id.lv_created, R.string.created, cursor.getLong(columnIndex));
                    
                    columnIndex=cursor.getColumnIndex(IssueField.REPORTER.toLowerName());
                    showTextRow(R.id.lv_reporter, R.string.reporter,
                      cursor.getString(columnIndex));
                    
                    columnIndex=cursor.getColumnIndex(IssueField.ASSIGNEE.toLowerName());
                    showTextRow(R.id.lv_assignee, R.string.assignee,
                      cursor.getString(columnIndex));
                    
                    columnIndex=cursor.getColumnIndex(IssueField.STATUS.toLowerName());
                    showTextRow(R.id.lv_status, R.string.status, cursor.getString(columnIndex));
                    
                    columnIndex=cursor.getColumnIndex("updated");                    
                    showTimestampRow(R.id.lv_updated, R.string.updated, cursor.getLong(columnIndex));

                    columnIndex=cursor.getColumnIndex("due_date");
                    // Due date is shown with the date format alone, without a time part, unlike
                    // the timestamp rows above.
                    showDateRow(R.id.lv_due_date, R.string.due_date, cursor.getLong(columnIndex));
                    
                    columnIndex=cursor.getColumnIndex("description");
                    // The description_is_html flag decides the rendering: 1 means the text is
                    // HTML, anything else is shown as plain text.
                    showHtmlRow(R.id.lv_description, R.string.description,
                            cursor.getString(columnIndex),
                            cursor.getShort(cursor.getColumnIndex("description_is_html")),
                            useWebView);

                    columnIndex=cursor.getColumnIndex("environment");
                    showTextRow(R.id.lv_environment, R.string.environment, cursor.getString(columnIndex));

                    columnIndex=cursor.getColumnIndex(IssueField.RESOLUTION.toLowerName());
                    showTextRow(R.id.lv_resolution, R.string.resolution,
                      cursor.getString(columnIndex));

                    columnIndex=cursor.getColumnIndex(IssueField.PRIORITY.toLowerName());
                    showTextRow(R.id.lv_priority, R.string.priority, cursor.getString(columnIndex));

                    columnIndex=cursor.getColumnIndex("resolution_date");
                    showTimestampRow(R.id.lv_resolution_date, R.string.resolution_date, cursor.getLong(columnIndex));

                    columnIndex=cursor.getColumnIndex("remaining_estimate");
                    String estimate=cursor.getString(columnIndex);
                    
                    
                    
                    columnIndex=cursor.getColumnIndex("remaining_estimate");
                    // The remaining-estimate row is updated only when the value is not exactly
                    // "0m"; for "0m" showTextRow is not called, so the row keeps whatever
                    // visibility it already had.
                    if(!"0m".equals(cursor.getString(columnIndex)))
                      showTextRow(R.id.lv_remaining_estimate, R.string.remaining_estimate, estimate); 

                    columnIndex=cursor.getColumnIndex("time_spent");
                    showTextRow(R.id.lv_time_spent, R.string.time_spent, cursor.getString(columnIndex));

                    columnIndex=cursor.getColumnIndex("parent_id");
                    parentId=cursor.getLong(columnIndex);

                    // A positive parent id triggers a direct, synchronous content-resolver query
                    // for the parent; zero or less hides the parent block.
                    if(parentId!=null&&parentId>0)
                    {
                        // The COLUMNS projection fixes the index order read below; this cursor is
                        // separate from the loader's and is closed right after use.
                        Cursor c=getActivity().getContentResolver().query(ContentUris.withAppendedId(ProviderView.ISSUE.uri, parentId), COLUMNS, null, null, null);
                        if(c.moveToFirst())
                        {

                            Button v=(Button)getView().findViewById(R.id.issue_parent_key);
                            // The parent button is looked up in this fragment's view; when it is
                            // missing, no parent fields are set and the block's visibility is left
                            // unchanged.
                            if(v!=null)
                            {
                                v.setText(c.getString(0));
                                // The parent's row id is stored on the button as its tag.
                                v.setTag(parentId);
                                TextView tv=(TextView)getActivity().findViewById(R.id.issue_parent_summary);
                                tv.setText(c.getString(1));
                                tv=(TextView)getActivity().findViewById(R.id.issue_parent_assignee);
                                tv.setText(c.getString(2));
                                tv=(TextView)getActivity().findViewById(R.id.issue_parent_type);
                                tv.setText(c.getString(3));
                                tv=(TextView)getActivity().findViewById(R.id.issue_parent_status);
                                tv.setText(c.getString(4));
                                getView().findViewById(R.id.issue_parent).setVisibility(View.VISIBLE);
                            }

                        }
                        c.close();
                    }
                    else{
                       getView().findViewById(R.id.issue_parent).setVisibility(View.GONE);
                    }
                }
                break;

            case 72:
                JiraLog.debug("Loaded ISSUE comments");
                // The title row is added only when there is at least one comment, so an issue
                // without comments leaves the section empty.
                commentsLayout.removeAllViews();
                if(cursor.getCount()>0)
                {
                    TextView v=(TextView)inflater.inflate(R.layout.title, null);
                    v.setText(R.string.comments);
                    commentsLayout.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    
                    int bodyCol=cursor.getColumnIndex("body");
                    int authorCol=cursor.getColumnIndex("author");
                    int dateCol=cursor.getColumnIndex("created");
                    int tagCol=cursor.getColumnIndex(BaseColumns._ID);
                    int isHtmlCol=cursor.getColumnIndex("is_html");
                    
                    // Binders and the highlighter are built once per delivery and then applied to
                    // each inflated row, given the cursor and the column index to read.
                    TimeViewBinder viewBinder=new TimeViewBinder(getActivity(), R.id.cmt_date);

                    QueuedHighlighter comTextHighlighter=new QueuedHighlighter(getActivity(),R.id.cmt_body);
                    // Kept across reloads: a reload while a row's context menu is open must not
                    // lose the row that menu was opened for (selectedId).
                    if(commentsMenuListener==null) commentsMenuListener=new CommentMenuHandler(getActivity());
                    // Walks the cursor from the first row until isAfterLast; the count check above
                    // guarantees at least one row.
                    cursor.moveToFirst();
                    int rowNumber=0;
                    while(!cursor.isAfterLast())
                    {
                        View item=inflater.inflate(R.layout.list_item_comment, null);
                        TextView author=(TextView)item.findViewById(R.id.cmt_author);
                        
                        author.setText(cursor.getString(authorCol));
                        
                          comTextHighlighter.setViewValue((TextView)item.findViewById(R.id.cmt_body),
                            cursor, bodyCol);
                        viewBinder.setViewValue((TextView)item.findViewById(R.id.cmt_date), cursor, dateCol);
                        // Alternates backgrounds by row index: row 0 transparent, row 1 alternate,
                        // row 2 transparent, and so on. Explicitly setting transparent keeps even
                        // rows plain whatever the inflated layout's default is.
                        if(rowNumber%2 == 1)
                            item.setBackgroundResource(alternateRowBackground);
                          else
                            item.setBackgroundResource(android.R.color.transparent);
                        rowNumber++;

                        item.setOnCreateContextMenuListener(commentsMenuListener);
                        // Each comment row carries its _id as the view tag, next to the
                        // context-menu listener set on it.
                        item.setTag(cursor.getLong(tagCol));
                        commentsLayout.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        cursor.moveToNext();
                    }

                }
                break;

            case 73:
                // column is declared in this case and reused by the next three because all switch
                // cases share one scope; each of these sections shows only the name column joined
                // into one line.
                int column=cursor.getColumnIndex("name");
                showJoinedColumn(cursor, column, R.id.lv_components, R.string.components);
                break;

            case 74:
                column=cursor.getColumnIndex("name");
                showJoinedColumn(cursor, column, R.id.lv_fix_versions, R.string.fix_version);
                break;

            case 75:
                column=cursor.getColumnIndex("name");
                showJoinedColumn(cursor, column, R.id.lv_affects_versions, R.string.affects_version);
                break;

            case 76:
                column=cursor.getColumnIndex("name");
                showJoinedColumn(cursor, column, R.id.lv_labels, R.string.labels);
                break;

            case 77:
                // Links are rebuilt from scratch; the title row and the handler exist only when
                // the cursor has rows.
                linksLayout.removeAllViews();
                if(cursor.getCount()>0)
                {
                    TextView t=(TextView)inflater.inflate(R.layout.title, null);
                    t.setText(R.string.links);
                    linksLayout.addView(t, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    int tagCol=cursor.getColumnIndex(BaseColumns._ID);

                    // The link binder is given the current issue id; the same column index 0 is
                    // passed for all four views, and what each view shows is left to the binder.
                    IssueLinkViewBinder linkViewBinder=new IssueLinkViewBinder(issueId);
                    int rowNumber=0;
                    if(linksMenuListener==null) linksMenuListener=new LinkMenuHandler(getActivity());
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        View item=inflater.inflate(R.layout.list_item_linked_issues, null);
                        linkViewBinder.setViewValue(item.findViewById(android.R.id.text1), cursor, 0);
                        linkViewBinder.setViewValue(item.findViewById(android.R.id.text2), cursor, 0);
                        linkViewBinder.setViewValue(item.findViewById(R.id.issue_summary), cursor,
                                0);
                        linkViewBinder.setViewValue(item.findViewById(R.id.issue_status), cursor,
                                0);

                        if(rowNumber%2 == 1)
                            item.setBackgroundResource(alternateRowBackground);
                          else
                            item.setBackgroundResource(android.R.color.transparent);
                        rowNumber++;
                        
                        item.setOnCreateContextMenuListener(linksMenuListener);
                        item.setTag(cursor.getLong(tagCol));
                        // Each link row gets its _id as tag and a click listener built with that
                        // same id.
                        item.setOnClickListener(new IssueLinkOpenListener(this, cursor.getLong(tagCol)));
                        linksLayout.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        cursor.moveToNext();
                    }

                }
                break;

            case 78:
                // Attachments are rebuilt on every delivery; the column indexes are resolved once
                // before the loop.
                attachmentsLayout.removeAllViews();
                if(cursor.getCount()>0)
                {
                    TextView v=(TextView)inflater.inflate(R.layout.title, null);
                    v.setText(R.string.attachments);
                    attachmentsLayout.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    int attFilenameCol=cursor.getColumnIndex("filename");
                    int attFileCol=cursor.getColumnIndex("local_file");
                    int attCreateCol=cursor.getColumnIndex("created");
                    int attAuthorCol=cursor.getColumnIndex("display_name");
                    int attFileSize=cursor.getColumnIndex("size");
                    int tagCol=cursor.getColumnIndex(BaseColumns._ID);

                    TimeViewBinder viewBinder=new TimeViewBinder(getActivity(), R.id.attachment_created);
                    FileSizeViewBinder sizeViewBinder=new FileSizeViewBinder(getActivity(), R.id.attachment_size);
                    // The image binder reads the local_file column; the filename goes through
                    // NotDownloadedHighlighter, which gets the filename column.
                    ImageViewBinder imageViewBinder=new ImageViewBinder( R.id.attachment_image);

                    NotDownloadedHighlighter highlighter=new NotDownloadedHighlighter(getActivity(), R.id.attachment_filename);
                    int rowNumber=0;
                    if(attachmentsMenuListener==null) attachmentsMenuListener=new AttachmentMenuHandler(getActivity());
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        View item=inflater.inflate(R.layout.list_item_attachment, null);
                        
                        imageViewBinder.setViewValue(item.findViewById(R.id.attachment_image), cursor, attFileCol);
                        
                        viewBinder.setViewValue(item.findViewById(R.id.attachment_created), cursor,
                                attCreateCol);
                        
                        sizeViewBinder.setViewValue(item.findViewById(R.id.attachment_size), cursor, attFileSize);
                        
                        highlighter.setViewValue(item.findViewById(R.id.attachment_filename), cursor, attFilenameCol);

                        TextView author=(TextView)item.findViewById(R.id.attachment_author);
                        // The author text comes from the display_name column.
                        String file=cursor.getString(attAuthorCol);
                        author.setText(file);

                        if(rowNumber%2 == 1)
                            item.setBackgroundResource(alternateRowBackground);
                          else
                            item.setBackgroundResource(android.R.color.transparent);
                        rowNumber++;                      
                        
                        item.setOnCreateContextMenuListener(attachmentsMenuListener);
                        // The attachment _id is read once and used both as the row tag and for the
                        // row's click listener.
                        final long attId=cursor.getLong(tagCol);
                        item.setTag(attId);
                        item.setOnClickListener(new IssueOpenListener(this, attId));
                        attachmentsLayout.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        cursor.moveToNext();
                    }

                }
                break;

            case 79:
                watchersLayout.removeAllViews();
                // Unlike the other sections, the watcher handler is created before the count
                // check, so it exists even when the issue has no watchers.
                if(watchersMenuListener==null) watchersMenuListener=new WatcherMenuHandler(getActivity());
                if(cursor.getCount()>0)
                {
                    TextView v=(TextView)inflater.inflate(R.layout.title, null);
                    v.setText(R.string.watchers);
                    watchersLayout.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    int watcherNameCol=cursor.getColumnIndex("display_name");
                    int rowNumber=0;
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        // Watcher rows use the platform's one-line list item, whose text1 shows
                        // the display name.
                        View item=inflater.inflate(android.R.layout.simple_list_item_1, null);
                        TextView author=(TextView)item.findViewById(android.R.id.text1);
                        String file=cursor.getString(watcherNameCol);
                        author.setText(file);

                        if(rowNumber%2 == 1)
                            item.setBackgroundResource(alternateRowBackground);
                          else
                            item.setBackgroundResource(android.R.color.transparent);
                        rowNumber++;
                        // The tag is read from column 0 rather than a looked-up _ID column, so it
                        // depends on the watcher view's first column.
                        item.setTag(cursor.getLong(0));
                        item.setOnCreateContextMenuListener(watchersMenuListener);
                        watchersLayout.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        cursor.moveToNext();
                    }

                }
                break;

            case 80:
                // Handler, binder and highlighter are created only when there is at least one
                // worklog row; the highlighter is told about all four text view ids of the row
                // layout.
                worklogLayout.removeAllViews();
                if(cursor.getCount()>0)
                {
                  if(worklogMenuListener==null) worklogMenuListener=new WorklogMenuHandler(getActivity());
                  TimeRangeBinder viewBinder=new TimeRangeBinder(getActivity(), android.R.id.text1);
                  UnsentHighlighter highlighter=new UnsentHighlighter(getActivity(),android.R.id.text1,android.R.id.text2,R.id.text3,R.id.text4);
                    TextView v=(TextView)inflater.inflate(R.layout.title, null);
                    v.setText(R.string.worklog);
                    worklogLayout.addView(v, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    int timeCol=cursor.getColumnIndex("started");
                    int bodyCol=cursor.getColumnIndex("comment");
                    int authorCol=cursor.getColumnIndex("display_name");
                    int timeSpentCol=cursor.getColumnIndex("time_spent");

                    int tagCol=cursor.getColumnIndex(BaseColumns._ID);
                    int rowNumber=0;
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        View item=inflater.inflate(R.layout.li_4fields_activated, null);
                        TextView time=(TextView)item.findViewById(android.R.id.text1); 
                        // The started column goes to text1 twice: first through the unsent
                        // highlighter, then through the time-range binder, applied in that order
                        // on the same view.
                        highlighter.setViewValue(time, cursor, timeCol);
                        
                        viewBinder.setViewValue(time,
                                cursor, timeCol);

                        // Author and time spent go to text2 and text3 through the highlighter,
                        // with the cursor and column index of each.
                        highlighter.setViewValue(item.findViewById(android.R.id.text2), cursor,
                                authorCol);
                        
                        
                        highlighter.setViewValue(item.findViewById(R.id.text3), cursor, timeSpentCol);
                        
                        
                        TextView comment=(TextView)item.findViewById(R.id.text4);
                        String cmt=cursor.getString(bodyCol);
                        // An empty or null work comment hides text4 entirely, so entries without a
                        // note show three fields.
                        if(TextUtils.isEmpty(cmt))
                            comment.setVisibility(View.GONE);
                        else
                          highlighter.setViewValue(comment, cursor, bodyCol);

                        if(rowNumber%2 == 1)
                            item.setBackgroundResource(alternateRowBackground);
                          else
                            item.setBackgroundResource(android.R.color.transparent);
                        rowNumber++;
                        
                        // Each worklog row is tagged with its _id and shares the single worklog
                        // menu handler.
                        item.setTag(cursor.getLong(tagCol));
                        item.setOnCreateContextMenuListener(worklogMenuListener);
                        worklogLayout.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                        cursor.moveToNext();
                    }

                }
                break;

            case 81:
                // Custom fields are merged into issueDetailLayout instead of being rebuilt:
                // existing holders are updated in place, new ones appended, and ones no longer in
                // the cursor removed.
                JiraLog.debug("Loaded ISSUE custom fields");
                if(cursor.getCount()>0)
                {
                    // Starts with the tag of every current child and removes each tag seen in the
                    // cursor; what is left at the end is stale. With holders ID-100 and ID-200 and
                    // a cursor holding jira_id 100 and 300, ID-100 is updated, ID-300 added and
                    // ID-200 removed.
                    Set<String> tags=new HashSet<String>();

                    for(int i=0; i<issueDetailLayout.getChildCount(); i++)
                    {
                        View child=issueDetailLayout.getChildAt(i);
                        JiraLog.debug("Have TAG ",child.getTag());
                        // Tags are cast to String, so every child of this layout is expected to
                        // have a String tag or none.
                        tags.add((String)child.getTag());
                    }

                    int nameColumn=cursor.getColumnIndex("name");
                    int dispValColumn=cursor.getColumnIndex("displayValue");
                    int typeColumn=cursor.getColumnIndex("type");
                    int customColumn=cursor.getColumnIndex("custom");
                    int remoteIdColumn=cursor.getColumnIndex("jira_id");

                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {

                        String name=cursor.getString(nameColumn);
                        String value=cursor.getString(dispValColumn);
                        String type=cursor.getString(typeColumn);
                        // The holder tag is built from the remote field id, so the same field maps
                        // to the same holder on every delivery, e.g. jira_id 10001 gives
                        // "ID-10001".
                        String tag="ID-"+cursor.getString(remoteIdColumn);
                        View txtNew=null;
                        LinearLayout holder=(LinearLayout)issueDetailLayout.findViewWithTag(tag);

                        boolean create=false;
                        // A new holder is a vertical layout with a "name:" label and a bold value
                        // TextView; the value view is attached only in the create branch further
                        // down.
                        if(holder==null)
                        {
                            JiraLog.debug("New TAG ",tag);
                            create=true;
                            holder=new LinearLayout(getActivity());
                            holder.setOrientation(LinearLayout.VERTICAL);
                            holder.setTag(tag);
                            TextView label=new TextView(getActivity());

                            label.setLayoutParams(rowLayoutParams);
                            label.setText(name+":");
                            holder.addView(label);
                            txtNew=new TextView(getActivity());
                            ((TextView)txtNew).setTextAppearance(getActivity(),R.style.Issue_Value_Bold);
                        }
                        else
                        {
                            JiraLog.debug("FOUND TAG ",tag);
                            // An existing holder's value view is found by its "ValueView" tag, set
                            // when the holder was created.
                            txtNew=holder.findViewWithTag("ValueView");
                        }

                        
                        // Marks this field as still present so the cleanup loop below keeps its
                        // holder.
                        tags.remove((String)holder.getTag());
                        // date and datetime values hold a millisecond count as a decimal string,
                        // as Long.valueOf requires; date shows only the date, datetime appends a
                        // space and the time format.
                        if("date".equals(type))
                        {
                            Calendar dateAndTime=Calendar.getInstance();
                            dateAndTime.setTimeInMillis(Long.valueOf(value));
                            ((TextView)txtNew).setText(dateFormat.format(dateAndTime.getTime()));
                        }
                        else if("datetime".equals(type))
                        {
                            Calendar dateAndTime=Calendar.getInstance();
                            dateAndTime.setTimeInMillis(Long.valueOf(value));
                            ((TextView)txtNew).setText(new StringBuilder().append(dateFormat.format(dateAndTime.getTime())).append(" ").append(timeFormat.format(dateAndTime.getTime())).toString());

                        }
                        else if("number".equals(type))
                        {
                            ((TextView)txtNew).setText(numberFormat.format(Double.valueOf(value)));
                        }
                        else if("com.atlassian.jira.toolkit:message".equals(cursor.getString(customColumn))
                          || "com.atlassian.jira.toolkit:viewmessage".equals(cursor.getString(customColumn)))
                        {
                          if(useWebView)
                          {
                            // When the current value view is not a WebView, a new WebView is
                            // created and used for this field.
                            if(!(txtNew instanceof WebView))
                            {
                              txtNew=new WebView(getActivity());
                            }
                            ((WebView)txtNew).loadData(AppUtils.buildHtmlPage(getActivity(), value, false), "text/html","UTF-8");
                            // A fully transparent background lets the page show the row's own
                            // background instead of the WebView's white.
                            txtNew.setBackgroundColor(0x00000000);
                          }
                          else
                            ((TextView)txtNew).setText(Html.fromHtml(value));
                        }
                        else
                            ((TextView)txtNew).setText(value);                       

                        // Only holders created in this pass are attached, with their value view
                        // tagged "ValueView" so later deliveries can find it.
                        if(create)
                        {
                            JiraLog.debug(" ADD TAG ", tag);
                            txtNew.setTag("ValueView");
                            txtNew.setLayoutParams(rowLayoutParams);
                            
                            holder.addView(txtNew);
                            issueDetailLayout.addView(holder);
                        }
                        cursor.moveToNext();
                    }

                    // drop fields that are no longer present in the cursor
                    for(String tag:tags)
                    {
                        // Removes holders whose field was not in the cursor; a tag without a
                        // matching view is skipped.
                        View view=issueDetailLayout.findViewWithTag(tag);
                        if(view!=null)
                            issueDetailLayout.removeView(view);
                    }
                }
                break;

            case 82:
                // Subtasks are rebuilt from scratch each delivery.
                subtasksLayout.removeAllViews();

                int rowCount=cursor.getCount();
                FragmentActivity act=getActivity();
                // The hosting activity, if it implements IndexListener, is told the subtask count
                // on every delivery, including zero and before any row is built.
                if(act!=null&&act instanceof IndexListener)
                {
                    ((IndexListener)act).notifyIndex(rowCount);
                }

                if(rowCount>0)
                {
                    TextView t=(TextView)inflater.inflate(R.layout.title, null);
                    t.setText(R.string.subtasks);
                    subtasksLayout.addView(t, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    int issueIdCol=cursor.getColumnIndex(BaseColumns._ID);
                    int keyCol=cursor.getColumnIndex("key");
                    int summaryCol=cursor.getColumnIndex("name");
                    int statusCol=cursor.getColumnIndex(IssueField.STATUS.toLowerName());
                    int assigneeCol=cursor.getColumnIndex(IssueField.ASSIGNEE.toLowerName());
                    int rowNumber=0;
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast())
                    {
                        // Each subtask row places key in text1, status in text2, assignee in text3
                        // and summary in text4 of the four-field layout.
                        View item=inflater.inflate(R.layout.li_4fields_activated, null);
                        TextView txtView=(TextView)item.findViewById(android.R.id.text1);
                        txtView.setText(cursor.getString(keyCol));
                        txtView=(TextView)item.findViewById(R.id.text3);
                        txtView.setText(cursor.getString(assigneeCol));
                        txtView=(TextView)item.findViewById(R.id.text4);
                        txtView.setText(cursor.getString(summaryCol));
                        txtView=(TextView)item.findViewById(android.R.id.text2);
                        txtView.setText(cursor.getString(statusCol));

                        if(rowNumber%2 == 1)
                            item.setBackgroundResource(alternateRowBackground);
                          else
                            item.setBackgroundResource(android.R.color.transparent);
                        rowNumber++;
                        
                        // Clicking a subtask hands its row _id to an IssueBrowseListener.
                        item.setOnClickListener(new IssueBrowseListener(this, cursor.getLong(issueIdCol)));
                        subtasksLayout.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        cursor.moveToNext();
                    }

                }
                break;
            case 86:
                historyLayout.removeAllViews();
                
                // When changelog syncing is off, the load-history control is made visible; this
                // branch never hides it again if the preference later turns on.
                if(!prefs.getBoolean(getActivity().getString(R.string.pk_sync_issue_changelog), false))
                {
                    getView().findViewById(R.id.issue_load_history).setVisibility(View.VISIBLE);
                }
                
                if(cursor.getCount()>0)
                {
                    // The title and rows appear only when history rows exist, but the load-history
                    // control above is handled regardless of the row count.
                    TimeViewBinder historyTimeviewBinder=new TimeViewBinder(getActivity(), R.id.issue_history_created);
                    TextView t=(TextView)inflater.inflate(R.layout.title, null);
                    t.setText(R.string.history);
                    historyLayout.addView(t, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    int userCol=cursor.getColumnIndex("user");
                    int createdCol=cursor.getColumnIndex("created");
                    int fieldCol=cursor.getColumnIndex("field");
                    int fromValCol=cursor.getColumnIndex("value_from");
                    int toValCol=cursor.getColumnIndex("value_to");
                    // History rows are tagged with their remote jira_id instead of the local _ID
                    // used by the other sections.
                    int tagCol=cursor.getColumnIndex("jira_id");
                    int rowNumber=0;
                    cursor.moveToFirst();
                    
                    while(!cursor.isAfterLast())
                    {
                        View item=inflater.inflate(R.layout.li_issue_history, null);
                      TextView txtView=(TextView)item.findViewById(R.id.issue_history_user);
                      txtView.setText(cursor.getString(userCol));
                      
                      historyTimeviewBinder.setViewValue((TextView)item.findViewById(R.id.issue_history_created), cursor,createdCol);
                    
                    
                      txtView=(TextView)item.findViewById(R.id.issue_history_field);
                      txtView.setText(cursor.getString(fieldCol));
                    
                    
                      txtView=(TextView)item.findViewById(R.id.issue_history_from_value);
                        String textVal=cursor.getString(fromValCol);
                        // An empty or null from or to value hides that view, so a change that sets
                        // a field for the first time shows only the new value.
                        if(textVal==null || TextUtils.isEmpty(textVal))
                          txtView.setVisibility(View.GONE);
                        else
                          txtView.setText(textVal);
                      
                      txtView=(TextView)item.findViewById(R.id.issue_history_to_value);
                        textVal=cursor.getString(toValCol);
                        if(textVal==null || TextUtils.isEmpty(textVal))
                          txtView.setVisibility(View.GONE);
                        else
                          txtView.setText(textVal);
                        
                        if(rowNumber%2 == 1)
                            item.setBackgroundResource(alternateRowBackground);
                          else
                            item.setBackgroundResource(android.R.color.transparent);
                        rowNumber++;
                      
                        item.setTag(cursor.getLong(tagCol));
                        historyLayout.addView(item, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                        
                        cursor.moveToNext();
                    }
                }
                
                break;
        }
    }

    /**
     * Nothing is released here, so the section views keep showing the last data they were given.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        JiraLog.debug("DESTROY");
        // Destroys the always-started loaders, and the comment, attachment, link, worklog and
        // watcher loaders when tabs are off, matching the tabsEnabled check used by reload.
        getLoaderManager().destroyLoader(70);

        getLoaderManager().destroyLoader(73);
        getLoaderManager().destroyLoader(74);
        getLoaderManager().destroyLoader(75);
        getLoaderManager().destroyLoader(76);
        getLoaderManager().destroyLoader(81);
        
        if(!tabsEnabled)
        {
            
        getLoaderManager().destroyLoader(72);
        getLoaderManager().destroyLoader(78);
        getLoaderManager().destroyLoader(77);
        getLoaderManager().destroyLoader(80);
        getLoaderManager().destroyLoader(79);
        }

    }

    /**
     * A null or non-positive timestamp is passed on as a null string, which showTextRow treats as
     * empty and hides the row; otherwise AppUtils formats it.
     */
    private void showTimestampRow(int rowId, int labelId, Long value)
    {
        if(value==null||value<=0)
        {
            showTextRow(rowId, labelId, (String)null);
        }
        else
        {
            String formattedValue=AppUtils.formatTimestamp((Context)getActivity(), value.longValue());
            showTextRow(rowId, labelId, formattedValue);
        }
    }

    /**
     * DateFormat.format on a Long treats it as milliseconds since the epoch, so the value needs no
     * conversion to a Date first.
     */
    private void showDateRow(int rowId, int labelId, Long value)
    {
        if(value==null||value<=0)
        {
            showTextRow(rowId, labelId, (String)null);
        }
        else
        {
            String formattedValue=dateFormat.format(value);
            showTextRow(rowId, labelId, formattedValue);
        }
    }

    /**
     * Fills a label and value row found by id inside the fragment's view. Empty or null values
     * hide the row, a missing row is ignored, and a missing fragment view only logs an error. The
     * label gets a colon appended, so a "Status" string shows as "Status:".
     */
    private void showTextRow(int rowId, int labelId, String value)
    {
        View mainView=getView();
        if(mainView!=null)
        {
            View holder=mainView.findViewById(rowId);
            if(holder==null||TextUtils.isEmpty(value))
            {
                if(holder!=null)
                    holder.setVisibility(View.GONE);
            }
            else
            {
                TextView label=(TextView)holder.findViewById(R.id.label);
                label.setText(getString(labelId)+":");
                TextView valueView=(TextView)holder.findViewById(R.id.value);
                valueView.setText(value);
                holder.setVisibility(View.VISIBLE);
            }
        }
        else
            JiraLog.error("VIEW IS NULL");
    }

    /**
     * Picks one of three renderings: HTML with web views enabled loads a page into the WebView and
     * hides the TextView; HTML without web views converts through Html.fromHtml; plain text is set
     * as is. The view not chosen is always hidden, so switching the preference between deliveries
     * leaves only one visible.
     */
    private void showHtmlRow(int rowId, int labelId, String value, short isHtml,boolean useWebView)
    {
        View mainView=getView();
        if(mainView!=null)
        {
            View holder=mainView.findViewById(rowId);
            if(holder==null||TextUtils.isEmpty(value))
            {
                if(holder!=null)
                    holder.setVisibility(View.GONE);
            }
            else
            {
                TextView label=(TextView)holder.findViewById(R.id.label);
                label.setText(getString(labelId)+":");
                if(isHtml==1&&useWebView)
                {
                    WebView valueView=(WebView)holder.findViewById(R.id.html_value);
                    valueView.loadData(AppUtils.buildHtmlPage(getActivity(), value, true), "text/html",
                            "UTF-8");
                    valueView.setBackgroundColor(0x00000000);
                    valueView.setVisibility(View.VISIBLE);
                    holder.findViewById(R.id.value).setVisibility(View.GONE);
                }
                else
                {
                    TextView valueView=(TextView)holder.findViewById(R.id.value);
                    if(isHtml==1)
                        valueView.setText(Html.fromHtml(value));
                    else
                        valueView.setText(value);
                    valueView.setVisibility(View.VISIBLE);                    
                    
                    holder.findViewById(R.id.html_value).setVisibility(View.GONE);
                }

                holder.setVisibility(View.VISIBLE);
            }
        }
        else
            JiraLog.error("VIEW IS NULL");

    }

    /**
     * Joins one column of every row with ", " and drops the trailing separator: names A and B
     * build "A, B, " and end as "A, B". An empty cursor yields "", which hides the row.
     */
    private void showJoinedColumn(Cursor cursor, int column, int rowId, int labelId)
    {
        StringBuilder result=new StringBuilder();
        // the same cursor can be delivered again after it was already read
        cursor.moveToPosition(-1);
        while(cursor.moveToNext())
        {
            result.append(cursor.getString(column)+", ");
        }
        if(result.length()>0)
            result.delete(result.length()-2, result.length());
        showTextRow(rowId, labelId, result.toString());
    }

    /**
     * Creates the fragment with the given arguments; onCreate expects an "id" long in them for the
     * issue to show.
     */
    public static IssueDetailFragment newInstance(Bundle args)
    {
      IssueDetailFragment issueDetailFragment = new IssueDetailFragment();
      issueDetailFragment.setArguments(args);
        return issueDetailFragment;
    }
    
    /**
     * Offers the item to each non-null handler in a fixed order; the first returning true stops
     * the chain, and only when none handles it does the base class get the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        return ((commentsMenuListener != null && commentsMenuListener.handleMenuItem(getActivity(), item, issueId))
          || (linksMenuListener != null && linksMenuListener.onMenuItemSelected(getActivity(), item, issueId))
          || (watchersMenuListener != null && watchersMenuListener.handleMenuItem(getActivity(), item, issueId))
          || (attachmentsMenuListener != null && attachmentsMenuListener.handleMenuItem(getActivity(), item, issueId))
          || (worklogMenuListener != null && worklogMenuListener.onMenuItemSelected(getActivity(), item, issueId)))
          || super.onContextItemSelected(item);
    }
   
}
