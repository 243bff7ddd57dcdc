/*
 * Covers tracking time on an issue and logging work. Server data is read back through fields() and
 * local rows through column() and count(), both from IssueJobsHarness. Tracking state lives in the
 * issue row: track_time holds the start time while running and 0 otherwise, and track_paused_time
 * holds the elapsed milliseconds while paused. Resuming moves the start back by that amount, and
 * stopping clears it and may log work. A worklog is stored in WorklogTable with jira_id 0 until it
 * is sent. The send-now or later dialog after a save decides whether it goes to the server at
 * once, and the issue's work log can later edit, send or delete it.
 */
package eu.torveren.client4jira;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.WorklogTable;
import eu.torveren.client4jira.widget.DateTimeTextView;

/** Tracking time and logging work. */
public class WorkJobsTest extends IssueJobsHarness {

    private JsonArray worklogs(String key) {
        // Returns the issue's worklog entries as the server reports them, in the server's order.
        return fields(key).getAsJsonObject("worklog").getAsJsonArray("worklogs");
    }

    private static long trackColumn(String key, String column) {
        // column() returns text, so the tracking times are parsed; a missing value fails with a
        // NumberFormatException.
        return Long.parseLong(column(key, column));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void trackTimeStartPauseResumeAndStopWithWorklogAndTransition() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_track);
        TrackIssue track = startNext(TrackIssue.class);
        // Assign to self makes the server set the assignee to the signed-in user along with
        // starting the tracking.
        track.findViewById(R.id.track_issue_assign_to_self).performClick();
        track.save(null);
        waitFor(track::isFinishing);
        assertTrue(trackColumn("ALPHA-1", "track_time") > 0);
        assertEquals("alice", fields("ALPHA-1").getAsJsonObject("assignee").get("name").getAsString());
        // A running tracking shows an ongoing notification. Its content intent, replayed below,
        // reopens TrackIssue on that tracking.
        Notification ongoing = shadowOf(notifications()).getAllNotifications().get(0);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // the ongoing notification opens the running tracking: pause it
        Intent fromNotification = shadowOf(ongoing.contentIntent).getSavedIntent();
        track = Robolectric.buildActivity(TrackIssue.class, fromNotification).setup().get();
        track.findViewById(R.id.track_issue_pause).performClick();
        track.save(null);
        // Pausing clears the start time, stores the elapsed time and removes the notification.
        assertEquals(0, trackColumn("ALPHA-1", "track_time"));
        long paused = trackColumn("ALPHA-1", "track_paused_time");
        assertTrue(paused > 0);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());

        // resume: the paused time counts on
        shadowOf(view).clickMenuItem(R.id.m_issue_track);
        track = startNext(TrackIssue.class);
        track.findViewById(R.id.track_issue_resume).performClick();
        long before = System.currentTimeMillis();
        track.save(null);
        long resumedAt = trackColumn("ALPHA-1", "track_time");
        // Resuming sets the start to the save time minus the paused amount. The bounds take the
        // clock before and after the save, so the earlier elapsed time carries on.
        assertTrue(resumedAt >= before - paused && resumedAt <= System.currentTimeMillis() - paused);
        assertEquals(0, trackColumn("ALPHA-1", "track_paused_time"));

        // stop after 1h 30m of tracking, log the work and start progress
        ContentValues started = new ContentValues();
        // The start is set 90 minutes back in the provider, so the stop screen prefills the
        // duration as "1h 30m".
        started.put("track_time", System.currentTimeMillis() - 90 * 60000L);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId("ALPHA-1")), started, null, null);
        shadowOf(view).clickMenuItem(R.id.m_issue_track);
        TrackIssue stop = startNext(TrackIssue.class);
        assertEquals("1h 30m", ((EditText) stop.findViewById(R.id.track_issue_log_work_duration)).getText().toString());
        ((EditText) stop.findViewById(R.id.track_issue_log_work_comment)).setText("Layout weights");
        stop.findViewById(R.id.track_issue_transition).performClick();
        // Transitions load from the server after the screen opens, so the spinner is empty until
        // they arrive.
        waitFor(() -> ((Spinner) stop.findViewById(R.id.issue_track_transitions_spinner)).getCount() > 0);
        select((Spinner) stop.findViewById(R.id.issue_track_transitions_spinner), "Start Progress");
        stop.save(null);
        press(DialogInterface.BUTTON_POSITIVE); // send the work log now
        waitFor(stop::isFinishing);
        waitFor(() -> "In Progress".equals(column("ALPHA-1", "status")));
        JsonObject logged = worklogs("ALPHA-1").get(0).getAsJsonObject();
        assertEquals("1h 30m", logged.get("timeSpent").getAsString());
        // 1h 30m is 90 × 60 = 5400 seconds.
        assertEquals(5400, logged.get("timeSpentSeconds").getAsInt());
        assertEquals("Layout weights", logged.get("comment").getAsString());
        assertEquals(0, trackColumn("ALPHA-1", "track_time"));
        // No row with jira_id 0 is left, so the work log was sent rather than kept for later.
        assertEquals(0, count(WorklogTable.CONTENT_URI, "jira_id=0"));
    }

    @Test
    public void discardingTrackedTimeLogsNothing() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_track);
        TrackIssue track = startNext(TrackIssue.class);
        // The first save starts tracking, so the second opening shows the running tracking with
        // its stop options.
        track.save(null);
        shadowOf(view).clickMenuItem(R.id.m_issue_track);
        TrackIssue running = startNext(TrackIssue.class);
        ((EditText) running.findViewById(R.id.track_issue_log_work_duration)).setText("2h");
        // Discard ends the tracking and logs nothing, even with a duration typed.
        running.findViewById(R.id.track_issue_discard).performClick();
        running.save(null);
        assertTrue(running.isFinishing());
        assertEquals(0, trackColumn("ALPHA-1", "track_time"));
        assertEquals(0, count(WorklogTable.CONTENT_URI, null));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(0, worklogs("ALPHA-1").size());
    }

    @Test
    public void stoppingLogsWorkOnlyWhenCheckedAndWithADuration() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_track);
        startNext(TrackIssue.class).save(null);
        shadowOf(view).clickMenuItem(R.id.m_issue_track);
        TrackIssue stop = startNext(TrackIssue.class);
        CheckBox logWork = (CheckBox) stop.findViewById(R.id.track_issue_log_work);
        logWork.setChecked(true);
        EditText duration = (EditText) stop.findViewById(R.id.track_issue_log_work_duration);
        duration.setText("");
        // With log work checked and no duration, saving toasts err_no_log_work_dur, keeps the
        // screen open and leaves the tracking running.
        stop.save(null);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(stop.getString(R.string.err_no_log_work_dur)));
        assertFalse(stop.isFinishing());
        assertTrue(trackColumn("ALPHA-1", "track_time") > 0);

        duration.setText("2h");
        logWork.setChecked(false);
        // With log work unchecked, the stop finishes and creates no worklog despite the "2h".
        stop.save(null);
        assertTrue(stop.isFinishing());
        assertEquals(0, trackColumn("ALPHA-1", "track_time"));
        assertEquals(0, count(WorklogTable.CONTENT_URI, null));
    }

    @Test
    public void logWorkThenEditSendLaterAndDeleteFromTheWorklog() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_log_work);
        LogWork log = startNext(LogWork.class);
        ((EditText) log.findViewById(R.id.log_work_duration)).setText("1d 2h");
        ((EditText) log.findViewById(R.id.log_work_comment)).setText("Review");
        log.save(null);
        press(DialogInterface.BUTTON_POSITIVE); // send now
        waitFor(log::isFinishing);
        waitFor(() -> worklogs("ALPHA-1").size() == 1);
        // 1d 2h counts as 36000 seconds, that is 10 hours, so a day is taken as 8 hours: 8 × 3600
        // + 2 × 3600 = 36000.
        assertEquals(36000, worklogs("ALPHA-1").get(0).getAsJsonObject().get("timeSpentSeconds").getAsInt());

        shadowOf(view).clickMenuItem(R.id.m_issue_log_work);
        LogWork later = startNext(LogWork.class);
        ((EditText) later.findViewById(R.id.log_work_duration)).setText("45m");
        ((EditText) later.findViewById(R.id.log_work_comment)).setText("Notes");
        later.save(null);
        // Later keeps the worklog only locally with jira_id 0, so the server still has just one
        // entry.
        press(DialogInterface.BUTTON_NEGATIVE); // later
        assertTrue(later.isFinishing());
        assertEquals(1, worklogs("ALPHA-1").size());

        // the issue's work log: edit the sent one, send the kept one, delete the first
        waitFor(() -> screen(view).contains("Review") && screen(view).contains("Notes"));
        contextMenu(row(view, "Review"), R.id.mc_worklog_edit);
        EditText duration = (EditText) dialog().findViewById(R.id.log_work_duration);
        assertEquals("1d 2h", duration.getText().toString());
        duration.setText("3h");
        press(DialogInterface.BUTTON_POSITIVE);
        // The edited 3h reaches the server as 3 × 3600 = 10800 seconds on the same entry.
        waitFor(() -> worklogs("ALPHA-1").get(0).getAsJsonObject().get("timeSpentSeconds").getAsInt() == 10800);
        contextMenu(row(view, "Notes"), R.id.mc_worklog_send);
        waitFor(() -> worklogs("ALPHA-1").size() == 2);
        assertEquals("Notes", worklogs("ALPHA-1").get(1).getAsJsonObject().get("comment").getAsString());
        // Once sent, the kept row gets the server's id, so no row with jira_id 0 remains.
        waitFor(() -> count(WorklogTable.CONTENT_URI, "jira_id=0") == 0 && screen(view).contains("Notes"));
        contextMenu(row(view, "Review"), R.id.mc_worklog_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        // Deleting removes the entry on the server and its local row, leaving only "Notes" in both
        // places.
        waitFor(() -> worklogs("ALPHA-1").size() == 1);
        assertEquals("Notes", worklogs("ALPHA-1").get(0).getAsJsonObject().get("comment").getAsString());
        waitFor(() -> count(WorklogTable.CONTENT_URI, null) == 1);
    }

    @Test
    public void anEditTheServerRefusesPutsTheWorklogBackAsItWas() throws Exception {
        // A fixed start time lets the stored value be compared exactly after the failed edit.
        long started = 1700000000000L;
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_log_work);
        LogWork log = startNext(LogWork.class);
        ((EditText) log.findViewById(R.id.log_work_duration)).setText("2h");
        ((EditText) log.findViewById(R.id.log_work_comment)).setText("Review");
        ((DateTimeTextView) log.findViewById(R.id.log_work_started)).setValue(started);
        log.save(null);
        press(DialogInterface.BUTTON_POSITIVE); // send now
        waitFor(() -> worklogs("ALPHA-1").size() == 1 && count(WorklogTable.CONTENT_URI, "jira_id=0") == 0
                && screen(view).contains("Review"));
        // bob removes it on the server, so the edit's update fails
        rest("bob", "DELETE", "issue/ALPHA-1/worklog/" + worklogs("ALPHA-1").get(0).getAsJsonObject().get("id").getAsString(), null);

        contextMenu(row(view, "Review"), R.id.mc_worklog_edit);
        ((EditText) dialog().findViewById(R.id.log_work_duration)).setText("3h");
        ((EditText) dialog().findViewById(R.id.log_work_comment)).setText("Changed");
        ((DateTimeTextView) dialog().findViewById(R.id.log_work_started)).setValue(started + 3600000);
        press(DialogInterface.BUTTON_POSITIVE);
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // failing with a NullPointerException.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(view.getString(R.string.err_worklog_update)));
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(WorklogTable.CONTENT_URI,
                new String[] {"time_spent", "comment", "started"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The refused edit restores the row's original duration, comment and start time; none
            // of the three edited values remain.
            assertEquals("2h", row.getString(0));
            assertEquals("Review", row.getString(1));
            assertEquals(started, row.getLong(2));
        }
    }

    @Test
    public void durationsAreCheckedBeforeAWorklogIsKept() {
        IssueView view = openIssue("ALPHA-1");
        shadowOf(view).clickMenuItem(R.id.m_issue_log_work);
        LogWork log = startNext(LogWork.class);
        EditText duration = (EditText) log.findViewById(R.id.log_work_duration);
        // An empty duration asks for a time, and the three badly formed ones ask for the "1w 2d 3h
        // 30m" form. None of them store a row.
        for (String wrong : new String[] {"", "2 hours", "1.5h", "h3"}) {
            duration.setText(wrong);
            log.save(null);
            waitFor(() -> true);
            assertEquals(wrong.isEmpty() ? "Enter the time spent" : "Enter the time as e.g. 1w 2d 3h 30m",
                    ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, count(WorklogTable.CONTENT_URI, null));
        // Accepted forms include all four units with spaces, minutes alone, and upper-case units.
        // Each is kept for later, so three unsent rows with jira_id 0 are stored.
        for (String right : new String[] {"1w 2d 3h 4m", "90m", "2H"}) {
            duration.setText(right);
            log.save(null);
            press(DialogInterface.BUTTON_NEGATIVE);
        }
        assertEquals(3, count(WorklogTable.CONTENT_URI, "jira_id=0"));
    }
}
