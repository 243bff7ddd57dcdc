/*
 * Lists one account's work logs in a chosen date range. The group-by mode, the my-issues and
 * my-work-log filters and the range are kept in shared preferences and restored into the controls
 * on start. Each listener ends in setDateRange or refresh. refresh queries the TIME_SHEET view for
 * the half-open range rangeStart to rangeEnd, folds the rows into groups sorted by key, and then
 * rebuilds the content layout as rows. Header rows show each group's total, and rows that carry an
 * issue id open that issue when tapped.
 */
package eu.torveren.client4jira;

import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.DateFormats;
import eu.torveren.client4jira.provider.AccountTable;
import eu.torveren.client4jira.provider.ProviderView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Work logs of one account over a date range, grouped by issue, day or user; a tap on an issue
 * row opens the issue.
 */
public class TimeSheet extends DrawerActivity {

    /**
     * The index into this array is the stored group-by mode: 0 groups by issue, 1 by day and 2 by
     * user, as refresh reads it. The stored value must lie in 0..2.
     */
    private static final int[] GROUP_BY_IDS = {R.id.timesheet_group_by_issues,
            R.id.timesheet_group_by_date, R.id.timesheet_group_by_user};

    /**
     * A single listener serves every clickable issue row, and the row is told apart by its tag.
     */
    private final TimeSheetIssueClickListener issueClickListener = new TimeSheetIssueClickListener(this);
    /**
     * Epoch milliseconds; the start is included and the end is not, matching the "started>=? AND
     * started<?" selection.
     */
    private long rangeStart, rangeEnd;
    /**
     * Stays 0 when the account row is missing.
     */
    private long userId;
    private LinearLayout content;

    @Override
    protected boolean usesDrawer() {
        return false;
    }

    @Override
    protected boolean homeAsUp() {
        return true;
    }

    @Override
    protected Integer getContentLayoutRes() {
        return R.layout.time_sheet;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.timesheet_title);
        content = (LinearLayout) findViewById(R.id.timesheet_content);

        // The account's own user row is what "my issues" and "my work logs" compare with.
        Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(AccountTable.CONTENT_URI, accountId),
                new String[]{"user_id"}, null, null, null);
        if (cursor.moveToFirst()) {
            userId = cursor.getLong(0);
        }
        cursor.close();

        // Stored choices are shown before the listeners are attached, so showing them stores
        // nothing.
        SharedPreferences prefs = getSharedPreferences();
        RadioGroup groupBy = (RadioGroup) findViewById(R.id.timesheet_group_by);
        // Stored positions outside the array throw ArrayIndexOutOfBoundsException.
        groupBy.check(GROUP_BY_IDS[prefs.getInt("pk_timesheet_group_by_selection", 0)]);
        groupBy.setOnCheckedChangeListener(new TimeSheetGroupByListener(this));
        CheckBox myIssues = (CheckBox) findViewById(R.id.timesheet_my_issues);
        myIssues.setChecked(prefs.getBoolean("pk_timesheet_my_issues_selection", false));
        myIssues.setOnCheckedChangeListener(new TimeSheetMyIssuesListener(this));
        CheckBox myWorklog = (CheckBox) findViewById(R.id.timesheet_my_worklog);
        myWorklog.setChecked(prefs.getBoolean("pk_timesheet_my_worklog_selection", true));
        myWorklog.setOnCheckedChangeListener(new TimeSheetMyWorklogListener(this));
        Spinner range = (Spinner) findViewById(R.id.timesheet_date_range);
        range.setSelection(prefs.getInt("pk_timesheet_date_range_selection", 0));
        range.setOnItemSelectedListener(new TimeSheetDateRangeListener(this));
        // Computes the range for the restored position and draws the first list.
        setDateRange(range.getSelectedItemPosition());
    }

    /**
     * Positions of R.array.timesheet_date_ranges: today, yesterday, this week, last week, this
     * month, last month.
     */
    void setDateRange(int position) {
        // The day fields are reset to local midnight today, so every range starts at midnight.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        int unit = Calendar.DAY_OF_MONTH;
        // Week ranges move back to the first day of the current week using the locale's first
        // weekday. Month ranges move to the 1st.
        if (position == 2 || position == 3) {
            start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
            unit = Calendar.WEEK_OF_YEAR;
        } else if (position >= 4) {
            start.set(Calendar.DAY_OF_MONTH, 1);
            unit = Calendar.MONTH;
        }
        // Odd positions are the period before the current one.
        if (position % 2 == 1) {
            // For example, position 3 goes back from this week's first day by one week, and
            // position 1 gives yesterday's midnight.
            start.add(unit, -1);
        }
        rangeStart = start.getTimeInMillis();
        // Adding one unit gives the exclusive end. Today runs from midnight to the next midnight,
        // and last month runs from the 1st of last month to the 1st of this month.
        start.add(unit, 1);
        rangeEnd = start.getTimeInMillis();
        refresh();
    }

    void refresh() {
        SharedPreferences prefs = getSharedPreferences();
        StringBuilder selection = new StringBuilder("account_id=? AND started>=? AND started<?");
        List<String> args = new ArrayList<String>();
        args.add(String.valueOf(accountId));
        args.add(String.valueOf(rangeStart));
        args.add(String.valueOf(rangeEnd));
        // Both optional filters compare with the same userId, one against the assignee and the
        // other against the work-log author. With both on, the entries must match on each.
        if (prefs.getBoolean("pk_timesheet_my_issues_selection", false)) {
            selection.append(" AND assignee_id=?");
            args.add(String.valueOf(userId));
        }
        if (prefs.getBoolean("pk_timesheet_my_worklog_selection", true)) {
            selection.append(" AND user_id=?");
            args.add(String.valueOf(userId));
        }
        int groupBy = prefs.getInt("pk_timesheet_group_by_selection", 0);

        // TreeMap orders the groups by their key string: the issue key, the formatted date or the
        // username. groupBy is fixed for the whole call, so every group is of a single class,
        // which makes the casts below hold.
        Map<String, TimeSheetGroup> groups = new TreeMap<String, TimeSheetGroup>();
        long total = 0;
        DateFormat dayLabel = DateFormat.getDateInstance(DateFormat.FULL);
        Cursor c = getContentResolver().query(ProviderView.TIME_SHEET.uri, null, selection.toString(),
                args.toArray(new String[args.size()]), "started");
        int iKey = c.getColumnIndex("key"), iSummary = c.getColumnIndex("name"), iId = c.getColumnIndex("_id"),
                iIssue = c.getColumnIndex("issue_id"), iStarted = c.getColumnIndex("started"),
                iSecs = c.getColumnIndex("time_spent_secs"), iSpent = c.getColumnIndex("time_spent"),
                iComment = c.getColumnIndex("comment"), iAuthor = c.getColumnIndex("display_name"),
                iUser = c.getColumnIndex("username");
        while (c.moveToNext()) {
            long started = c.getLong(iStarted);
            // Seconds are converted to milliseconds for formatWorkDuration; for example, 5400 s
            // becomes 5,400,000 ms. The total covers every row returned by the query.
            total += c.getLong(iSecs) * 1000;
            if (groupBy == 0) {
                TimeSheetIssueGroup group = (TimeSheetIssueGroup) groups.get(c.getString(iKey));
                if (group == null) {
                    group = new TimeSheetIssueGroup(this, c.getLong(iIssue), c.getString(iKey), c.getString(iSummary));
                    groups.put(group.key, group);
                }
                group.addEntry(c.getLong(iId), started, c.getString(iAuthor), c.getLong(iSecs),
                        c.getString(iSpent), c.getString(iComment));
            } else {
                // A user group is a day group keyed by the user name and labelled with the
                // display name.
                String groupKey = groupBy == 1 ? DateFormats.DATE_FORMAT.format(new Date(started)) : c.getString(iUser);
                TimeSheetDayGroup group = (TimeSheetDayGroup) groups.get(groupKey);
                if (group == null) {
                    group = new TimeSheetDayGroup(this, groupKey,
                            groupBy == 1 ? dayLabel.format(new Date(started)) : c.getString(iAuthor));
                    groups.put(groupKey, group);
                }
                group.addEntry(c.getLong(iId), started, c.getString(iAuthor), c.getLong(iSecs), c.getString(iSpent),
                        c.getLong(iIssue), c.getString(iKey), c.getString(iSummary), c.getString(iComment));
            }
        }
        c.close();

        ((TextView) findViewById(R.id.timesheet_total)).setText(getString(R.string.timesheet_total,
                AppUtils.formatWorkDuration(total)));
        // Each refresh rebuilds all the rows from scratch.
        content.removeAllViews();
        for (TimeSheetGroup group : groups.values()) {
            if (group instanceof TimeSheetIssueGroup) {
                TimeSheetIssueGroup issueGroup = (TimeSheetIssueGroup) group;
                // Only the issue header row carries the issue id. The entry rows below pass 0 and
                // cannot be tapped.
                addRow(issueGroup.key + " " + issueGroup.summary, AppUtils.formatWorkDuration(group.totalDuration),
                        issueGroup.issueId, true);
                for (IssueWorklogEntry entry : issueGroup.entries) {
                    addRow(DateFormats.DATE_MINUTE_FORMAT.format(new Date(entry.startTime)) + "  " + entry.author
                            + "  " + entry.timeSpent, entry.comment, 0, false);
                }
            } else {
                TimeSheetDayGroup dayGroup = (TimeSheetDayGroup) group;
                // Day and user headers pass 0, so they cannot be tapped.
                addRow(dayGroup.dayLabel, AppUtils.formatWorkDuration(group.totalDuration), 0, true);
                // Starting from null makes the first entry always emit an issue subheader.
                String key = null;
                for (DayWorklogEntry entry : dayGroup.entries) {
                    // Entries are ordered by issue key, so each issue's total heads its entries.
                    if (!entry.key.equals(key)) {
                        key = entry.key;
                        // The subheader shows this issue's total within the group, taken from
                        // issueDurations, and it opens the issue.
                        addRow(key + " " + entry.summary, AppUtils.formatWorkDuration(dayGroup.issueDurations.get(key)),
                                entry.issueId, false);
                    }
                    addRow(DateFormats.DATE_MINUTE_FORMAT.format(new Date(entry.startTime)) + "  " + entry.author
                            + "  " + entry.timeSpent, entry.comment, 0, false);
                }
            }
        }
    }

    /**
     * A row with a title and a detail line; with an issue id it opens that issue when tapped.
     */
    private void addRow(String title, String detail, long issueId, boolean header) {
        // The row is inflated against content so that its layout params resolve, but it is not
        // attached. addView attaches it at the end.
        View row = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, content, false);
        TextView titleView = (TextView) row.findViewById(android.R.id.text1);
        titleView.setText(title);
        if (header) {
            titleView.setTypeface(null, Typeface.BOLD);
        } else {
            // Rows that are not headers get their left padding doubled to indent them, with the
            // other paddings set to 0.
            row.setPadding(row.getPaddingLeft() * 2, 0, 0, 0);
        }
        ((TextView) row.findViewById(android.R.id.text2)).setText(detail);
        if (issueId > 0) {
            // The tag is the id with an "IssueId" prefix, for example "IssueId42".
            row.setTag("IssueId" + issueId);
            row.setOnClickListener(issueClickListener);
        }
        content.addView(row, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
