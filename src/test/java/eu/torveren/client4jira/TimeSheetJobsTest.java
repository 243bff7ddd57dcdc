/*
 * Drives the time sheet of a synced account and reads back what it shows. serverWithIssues adds a
 * server and syncs one named filter into the provider tables. openTimeSheet reaches the sheet
 * through the account detail menu. range picks a spinner position and idles the main looper, so
 * that rows sees the rebuilt content. rows flattens each child of the content layout into "text1 |
 * text2". The tests compare those strings, the total label and the intent that a row tap starts,
 * and the last test works out from the stored start date which of the six ranges should list the
 * entry.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.provider.FilterTable;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.WorklogTable;

/** The time sheet: work logs of the synced issues over a date range, grouped, a tap opens the issue. */
public class TimeSheetJobsTest extends AppHarness {

    /** Adds the server and syncs one of the user's filters as the background sync does: its issues with their work logs. */
    static long serverWithIssues(AppHarness test, String user, String password, String filter) throws Exception {
        long accountId = test.addServer(user, password);
        // The filter is matched by both account id and name, so a filter of the same name under
        // another account is not picked; if none is found, moveToFirst fails the assertion before
        // any sync runs.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(FilterTable.CONTENT_URI,
                new String[]{"_id"}, "account_id=? AND name=?", new String[]{String.valueOf(accountId), filter}, null)) {
            assertTrue(c.moveToFirst());
            // The row id is read inside the try block while the cursor is still open; the cursor
            // is closed when the block ends.
            new AppUtils().syncFilter(RuntimeEnvironment.getApplication(), c.getLong(0), false);
        }
        return accountId;
    }

    /**
     * Opens the sheet the way a user does: the account detail gets the account id as an extra, its
     * time sheet menu item is clicked, and the sheet is taken from the activity that click
     * started.
     */
    private static TimeSheet openTimeSheet(long accountId) {
        AccountDetail detail = start(AccountDetail.class, new Intent().putExtra("account_id", accountId));
        shadowOf(detail).clickMenuItem(R.id.m_time_sheet);
        return startNext(TimeSheet.class);
    }

    /**
     * Each child of the content layout must hold a text1 and a text2 view, or the cast or getText
     * throws; the list keeps child order, so an index in the tests is a position on screen.
     */
    private static List<String> rows(TimeSheet sheet) {
        LinearLayout content = (LinearLayout) sheet.findViewById(R.id.timesheet_content);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View row = content.getChildAt(i);
            // For example, an issue header reads "ALPHA-2 Export issues as CSV | 3h", and an entry
            // line under it holds the author, the time and the comment.
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    /**
     * Returns the local database id of a synced issue, which is what the sheet puts in the "id"
     * extra, not the key; the assertion fails if the key was never stored.
     */
    static long issueId(String key) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(IssueTable.CONTENT_URI,
                new String[]{"_id"}, "key=?", new String[]{key}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * One work log gives two rows, its issue header and its entry line, and the total label sums
     * the listed time.
     */
    @Test
    public void yesterdaysWorkLogIsGroupedByIssueAndATapOpensTheIssue() throws Exception {
        long accountId = serverWithIssues(this, "alice", "alice123", "My open issues");
        TimeSheet sheet = openTimeSheet(accountId);

        // The seed's work log on ALPHA-2 was started a day ago: today is empty, yesterday has it.
        assertEquals(0, ((LinearLayout) sheet.findViewById(R.id.timesheet_content)).getChildCount());
        // Position 1 is yesterday, in the spinner order today, yesterday, this week, last week,
        // this month, last month.
        range(sheet, 1);
        List<String> rows = rows(sheet);
        assertEquals(2, rows.size());
        assertEquals("ALPHA-2 Export issues as CSV | 3h", rows.get(0));
        // The row text doubles as the failure message, and only the author, time and comment part
        // of the entry line is checked.
        assertTrue(rows.get(1), rows.get(1).contains("Alice Archer  3h | First draft of the exporter"));
        assertEquals("Total: 3h", ((TextView) sheet.findViewById(R.id.timesheet_total)).getText().toString());

        ((LinearLayout) sheet.findViewById(R.id.timesheet_content)).getChildAt(0).performClick();
        // Child 0 is the issue header; tapping it starts IssueView with the issue's database id
        // under "id".
        Intent opened = shadowOf(sheet).getNextStartedActivity();
        assertEquals(IssueView.class.getName(), opened.getComponent().getClassName());
        assertEquals(issueId("ALPHA-2"), opened.getLongExtra("id", 0));
    }

    /**
     * The selection's listener work runs through the main looper; idling the looper lets the sheet
     * rebuild before anything is read.
     */
    private static void range(TimeSheet sheet, int position) {
        ((Spinner) sheet.findViewById(R.id.timesheet_date_range)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Bob logs an hour on ALPHA-2, started when Alice's entry started, through the server's REST API. */
    private void bobLogsWorkAtAlicesStart() throws Exception {
        // Takes the start time of the first work log stored for ALPHA-2 on the server
        // (fields.worklog.worklogs[0].started), so Bob's entry falls at the same moment as
        // Alice's.
        String started = server.issue("ALPHA-2").getAsJsonObject("fields").getAsJsonObject("worklog")
                .getAsJsonArray("worklogs").get(0).getAsJsonObject().get("started").getAsString();
        // 201 Created confirms that the server stored the entry, which was posted as Bob.
        assertEquals(201, request("bob", "POST", "issue/ALPHA-2/worklog",
                "{\"timeSpent\": \"1h\", \"started\": \"" + started + "\", \"comment\": \"Review\"}").getResponseCode());
    }

    /**
     * Worked numbers: Alice logged 3h and Bob 1h on the same issue and start, so ALPHA-2 totals 4h
     * once both are shown.
     */
    @Test
    public void myWorkLogsMyIssuesAndGroupingByUserOrDayChooseTheRowsAndTheChoicesAreKept() throws Exception {
        // Bob reported ALPHA-2, assigned to Alice; both logged work on it, started at the same time.
        bobLogsWorkAtAlicesStart();
        // Syncing Bob's "Reported by me" filter stores ALPHA-2 together with both work logs.
        long accountId = serverWithIssues(this, "bob", "bob123", "Reported by me");
        TimeSheet sheet = openTimeSheet(accountId);
        range(sheet, 1);
        List<String> mine = rows(sheet);
        // With the my-work-log box checked, only Bob's 1h entry is listed: one header and one
        // line.
        assertEquals(2, mine.size());
        assertEquals("ALPHA-2 Export issues as CSV | 1h", mine.get(0));
        assertTrue(mine.get(1), mine.get(1).endsWith("Bob Baker  1h | Review"));
        ((CheckBox) sheet.findViewById(R.id.timesheet_my_worklog)).setChecked(false);
        // Unchecked, both entries show: a 4h header (3h + 1h) and two lines, three rows in all.
        assertEquals(3, rows(sheet).size());
        assertEquals("ALPHA-2 Export issues as CSV | 4h", rows(sheet).get(0));
        ((CheckBox) sheet.findViewById(R.id.timesheet_my_issues)).setChecked(true);
        // With my issues checked the list is empty, since ALPHA-2 is assigned to Alice, not Bob.
        assertEquals(0, rows(sheet).size());
        ((CheckBox) sheet.findViewById(R.id.timesheet_my_issues)).setChecked(false);

        ((RadioGroup) sheet.findViewById(R.id.timesheet_group_by)).check(R.id.timesheet_group_by_user);
        List<String> byUser = rows(sheet);
        // Grouped by user, each of the two users gets a user row, an issue row and an entry row: 2
        // × 3 = 6. Alice's group fills 0 to 2, and Bob's starts at 3.
        assertEquals(6, byUser.size());
        assertEquals("Alice Archer | 3h", byUser.get(0));
        assertEquals("ALPHA-2 Export issues as CSV | 3h", byUser.get(1));
        assertEquals("Bob Baker | 1h", byUser.get(3));
        ((RadioGroup) sheet.findViewById(R.id.timesheet_group_by)).check(R.id.timesheet_group_by_date);
        List<String> byDay = rows(sheet);
        // Both entries start on the same day, so by day there is one date row (4h), one issue row
        // (4h) and two entry lines.
        assertEquals(4, byDay.size());
        // Reads a stored start time in epoch milliseconds and formats it with the default full
        // date format. Either work log row fits, as both share the start.
        long started = Long.parseLong(SettingsJobsTest.value(WorklogTable.CONTENT_URI, "started", null));
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date(started)) + " | 4h", byDay.get(0));
        assertEquals("ALPHA-2 Export issues as CSV | 4h", byDay.get(1));
        // A tap on the issue row of a day opens the issue.
        ((LinearLayout) sheet.findViewById(R.id.timesheet_content)).getChildAt(1).performClick();
        assertEquals(issueId("ALPHA-2"), shadowOf(sheet).getNextStartedActivity().getLongExtra("id", 0));

        // A fresh sheet must come back with the range, the check box and the grouping as they were
        // left, and with the same rows, so the choices outlive the screen.
        TimeSheet again = openTimeSheet(accountId);
        assertEquals(1, ((Spinner) again.findViewById(R.id.timesheet_date_range)).getSelectedItemPosition());
        assertFalse(((CheckBox) again.findViewById(R.id.timesheet_my_worklog)).isChecked());
        assertEquals(R.id.timesheet_group_by_date, ((RadioGroup) again.findViewById(R.id.timesheet_group_by)).getCheckedRadioButtonId());
        assertEquals(byDay, rows(again));
    }

    /**
     * Expected counts come from the stored start date and today rather than a fixed date, so the
     * test holds on any run day; a covered range shows two rows (header and entry), and any other
     * range shows none.
     */
    @Test
    public void eachDateRangeHoldsTheWorkLogsOfItsPeriod() throws Exception {
        TimeSheet sheet = openTimeSheet(serverWithIssues(this, "alice", "alice123", "My open issues"));
        LocalDate day = Instant.ofEpochMilli(Long.parseLong(SettingsJobsTest.value(WorklogTable.CONTENT_URI, "started", null)))
                .atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        // The week start follows the default locale; with(weekStart, 1) moves a date to the first
        // day of its week, so on a Monday-first locale a Thursday maps to the Monday before.
        TemporalField weekStart = WeekFields.of(Locale.getDefault()).dayOfWeek();
        // Today, yesterday, this week, last week, this month, last month.
        boolean[] holds = {day.equals(today), day.equals(today.minusDays(1)),
                day.with(weekStart, 1).equals(today.with(weekStart, 1)),
                day.with(weekStart, 1).equals(today.with(weekStart, 1).minusWeeks(1)),
                YearMonth.from(day).equals(YearMonth.from(today)),
                YearMonth.from(day).equals(YearMonth.from(today).minusMonths(1))};
        // Index i of holds matches spinner position i, so both lists must keep the same order.
        for (int position = 0; position < holds.length; position++) {
            range(sheet, position);
            assertEquals("range " + position, holds[position] ? 2 : 0, rows(sheet).size());
        }
    }
}
