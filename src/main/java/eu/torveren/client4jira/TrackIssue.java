/*
 * Tracks time spent on one issue, whose row id arrives as the "id" intent extra, by reading and
 * writing tracking columns of that issue row through the content resolver. refreshState loads the
 * row and switches the form between an idle layout (resume, assign to self) and an active layout
 * (log work, pause, discard), and save acts on whichever layout is shown. A running segment is
 * stored as its start time in track_time, and earlier segments are summed in track_paused_time;
 * pausing folds the running segment into that sum and zeroes track_time. Assign and worklog
 * submission run as tasks that report back through onItemAction, which then ends tracking.
 */
package eu.torveren.client4jira;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.torveren.client4jira.base.DrawerActivity;
import eu.torveren.client4jira.json.JsonIssueTransitions;
import eu.torveren.client4jira.json.JsonTransition;
import eu.torveren.client4jira.lib.AppUtils;
import eu.torveren.client4jira.lib.ItemActionListener;
import eu.torveren.client4jira.lib.JiraLog;
import eu.torveren.client4jira.provider.IssueTable;
import eu.torveren.client4jira.provider.ProviderView;
import eu.torveren.client4jira.provider.WorklogTable;
import eu.torveren.client4jira.task.AssignIssueTask;
import eu.torveren.client4jira.task.TransitionPickerTask;
import eu.torveren.client4jira.task.WorklogSubmitTask;

import java.util.HashSet;
import java.util.Set;

public class TrackIssue extends DrawerActivity implements ItemActionListener {

    /**
     * Transition list from the latest TransitionPickerTask callback, or null.
     */
    private JsonIssueTransitions transitions = null;
    /**
     * trackTime is the start, in epoch millis, of the running segment and 0 when none runs;
     * trackPausedTime is the millis accumulated in earlier segments; savedPausedTime is what save
     * passes to recordTrackedTime and stays 0 unless Resume was checked.
     */
    private long trackTime = 0, trackPausedTime = 0, savedPausedTime = 0;
    /**
     * True when nothing is running: either there is no start time or there is a paused sum above
     * 0; save branches on it.
     */
    boolean idle = true;
    /**
     * nowMillis is captured once per refreshState, so the shown duration, the pause sum and the
     * worklog stop time all use the same instant.
     */
    private long issueId, nowMillis;
    private Spinner transitionSpinner;
    private String durationText;
    /**
     * Set only by showTransitions on a non-null result, so when it is true transitionSpinner has
     * been assigned.
     */
    boolean transitionsLoaded = false;
    /**
     * Id of the local worklog row inserted by save, 0 until then; it keeps repeated saves from
     * inserting a second row.
     */
    private long worklogId = 0;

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
        return R.layout.track_issue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        issueId = getIntent().getLongExtra("id", 0);
        refreshState();
    }

    /**
     * Re-reads the issue row and rebuilds the form; clearing the loaded flag makes the next
     * Transition check fetch transitions anew.
     */
    private void refreshState() {
        nowMillis = System.currentTimeMillis();
        transitionsLoaded = false;
        JiraLog.debug("ACTIVITY TRACK ID: ", issueId);
        Cursor cr = getContentResolver().query(
                ContentUris.withAppendedId(ProviderView.ISSUE.uri, issueId),
                null, null, null, null);
        if (cr.moveToFirst()) {
            trackTime = cr.getLong(cr.getColumnIndex("track_time"));
            trackPausedTime = cr.getLong(cr.getColumnIndex("track_paused_time"));
            JiraLog.debug("Track dur: ", nowMillis - trackTime);
            JiraLog.debug("Track paused: ", trackPausedTime);
            // A paused issue counts as idle even though it holds tracked time, which is what puts
            // the Resume option into the idle layout.
            idle = (trackTime == 0) || (trackPausedTime > 0);
            accountId = cr.getLong(cr.getColumnIndex("account_id"));
            projectId = cr.getLong(cr.getColumnIndex("project_id"));
            AppUtils.bindIssueHeader(this, cr, false);
            TextView tv = (TextView) findViewById(R.id.track_issue_log_work_duration);
            tv.setVisibility(idle ? View.GONE : View.VISIBLE);
            // Example: a start at 1,000,000, now at 4,600,000 and 600,000 paused gives 3,600,000 +
            // 600,000 = 4,200,000 ms. When trackTime is 0 the sum is not a duration, but its view
            // is hidden in that state.
            durationText = AppUtils.formatWorkDuration(nowMillis-trackTime+trackPausedTime);
            tv.setText(durationText);
            View cb = findViewById(R.id.track_issue_log_work);
            cb.setVisibility(idle ? View.GONE : View.VISIBLE);
            // Log work starts checked only when the formatted duration has visible text.
            boolean notEmpty = !durationText.trim().isEmpty();
            ((CheckBox) cb).setChecked(notEmpty);
            findViewById(R.id.track_issue_log_work_comment).setVisibility(idle ? View.GONE : View.VISIBLE);
            findViewById(R.id.track_issue_discard).setVisibility(idle ? View.GONE : View.VISIBLE);
            findViewById(R.id.track_issue_pause).setVisibility(idle ? View.GONE : View.VISIBLE);
            findViewById(R.id.track_issue_assign_to_self).setVisibility(idle ? View.VISIBLE : View.GONE);
            ((TextView) findViewById(R.id.track_issue_log_work_comment)).setVisibility(idle ? View.GONE : View.VISIBLE);
            // Resume is offered only for a paused issue, never for one that was never started.
            findViewById(R.id.track_issue_resume).setVisibility(idle && (trackPausedTime > 0) ? View.VISIBLE : View.GONE);
        } else {
            // With no row, the error is shown, any tracking notification is cancelled, and the
            // form and OK/Cancel buttons are hidden so save cannot be reached.
            showErrorMessageResource(R.string.err_issue_not_found);
            cancelNotification();
            findViewById(R.id.track_issue_scroll_view).setVisibility(View.GONE);
            findViewById(R.id.ok_cancel).setVisibility(View.GONE);
        }
        cr.close();
        // The title names the action the save button will perform in the current state.
        setTitle(getString(idle ? R.string.tracking_start : R.string.tracking_stop));
    }

    /**
     * Click handler for the transition checkbox. The first check while online starts
     * TransitionPickerTask, whose result arrives in showTransitions; later checks only show the
     * spinner again. Unchecking hides the spinner if it was ever created.
     */
    public void fetchTransitions(View trackAsWell) {
        if (((CheckBox) trackAsWell).isChecked()) {
            if (!transitionsLoaded) {
                // A sync network state of -1 is treated as no network; nothing is fetched and the
                // box stays checked.
                if (AppUtils.getSyncNetworkState(this) == -1) {
                    Toast.makeText(this, R.string.err_network_not_available, Toast.LENGTH_SHORT).show();
                } else {
                    new TransitionPickerTask(this, accountId, projectId, issueId).execute(issueId);
                    JiraLog.debug("Fetching transitions");
                }
            } else {
                transitionSpinner.setVisibility(View.VISIBLE);
                JiraLog.debug("transitions visible");
            }
        } else if (transitionSpinner != null) {
            transitionSpinner.setVisibility(View.INVISIBLE);
        }
    }

    public void cancel(View v) {
        finish();
    }

    /**
     * Applies the chosen action for the current layout, and the order of the checks sets priority.
     * When idle, Resume only changes the paused time handed on, and Assign to self defers
     * recording until AssignIssueTask reports. When active, Pause wins over Discard, and Discard
     * wins over logging work.
     */
    public void save(View save) {
        if (idle) {
            CheckBox cb = (CheckBox) findViewById(R.id.track_issue_resume);
            JiraLog.debug("Resume checked ", cb.isChecked());
            // With Resume the earlier sum is carried into the new segment; otherwise the new start
            // records 0 paused time.
            if (cb.isChecked()) {
                savedPausedTime = trackPausedTime;
            }

            cb = (CheckBox) findViewById(R.id.track_issue_assign_to_self);
            if (cb != null && cb.isChecked()) {
                // recordTrackedTime and finishTracking(false) run later in onItemAction, once the
                // task reports position 0.
                new AssignIssueTask(this, AssignIssueTask.ASSIGN_CURRENT_USER).execute(issueId);
            } else {
                AppUtils.recordTrackedTime(this, issueId, savedPausedTime);
                // false leaves the tracking columns as recordTrackedTime wrote them; only the
                // optional transition and finish follow.
                finishTracking(false);
            }
        } else {
            CheckBox cb = (CheckBox) findViewById(R.id.track_issue_pause);
            JiraLog.debug("Pause checked ", cb.isChecked());
            if (cb.isChecked()) {
                JiraLog.debug("Pausing");

                ContentValues cv = new ContentValues();
                // Example: 600,000 paused, a start at 1,000,000 and now at 4,600,000 stores
                // 4,200,000 and clears the start, which refreshState later reads as paused.
                cv.put("track_paused_time", trackPausedTime + nowMillis - trackTime);
                cv.put("track_time", 0);
                getContentResolver().update(ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId), cv, null, null);
                // OK, I do not finish tracking, but still save the times and cancel notification.
                cancelNotification();
                finish();
            } else { // Maybe abandon it?
                cb = (CheckBox) findViewById(R.id.track_issue_discard);
                JiraLog.debug("Discard is checked: ", cb.isChecked());
                if (cb.isChecked()) {
                    JiraLog.debug("Discarding");
                    // Discard resets the tracking columns, skips any transition and writes no
                    // worklog.
                    finishTrack(true, true);
                } else {
                    cb = (CheckBox) findViewById(R.id.track_issue_log_work);
                    EditText durText = ((EditText) findViewById(R.id.track_issue_log_work_duration));
                    String duration = durText.getText().toString();
                    String comment = ((EditText) findViewById(R.id.track_issue_log_work_comment)).getText().toString();

                    boolean durationChanged = !durationText.trim().equals(duration.trim());

                    // The worklog row is inserted locally before any submit, with jira_id 0, and
                    // only when Log work is checked.
                    boolean logWork = cb != null && cb.isChecked();
                    if (logWork && !duration.trim().isEmpty() && worklogId == 0) {
                        JiraLog.debug("Am going still strong, even saving");
                        ContentValues cv = new ContentValues();
                        cv.put("comment", comment);
                        cv.put("started", trackTime);
                        cv.put("stopped", nowMillis);
                        cv.put("issue_id", issueId);
                        cv.put("time_spent", duration);
                        cv.put("jira_id", 0);
                        // The URI returned by the insert ends in the new row id.
                        worklogId = ContentUris.parseId(getContentResolver().insert(WorklogTable.CONTENT_URI, cv));
                    }

                    if (logWork) {
                        // A blank duration with Log work checked only shows an error; the form
                        // stays open and no row was inserted.
                        if (duration.trim().isEmpty()) {
                            showErrorMessageResource(R.string.err_no_log_work_dur);
                        } else {
                            // A result of 0 submits the local row now, and 1 ends tracking while
                            // the row stays with jira_id 0 unsent. Any other value leaves the
                            // screen open here; TrackIssueCallback is handed to confirmAction.
                            switch (AppUtils.confirmAction(this, R.string.pk_save_worklog_always,
                                    new TrackIssueCallback(this))) {
                                case 0:
                                    submitWorklog();
                                    break;
                                case 1:
                                    finishTracking(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Without Log work, tracking ends and the columns are reset with no
                        // worklog.
                        finishTracking(true);
                    }
                }
            }
        }
    }

    /**
     * Looks up the notification id stored on the issue row; a value of 0 or below means none was
     * posted, so nothing is cancelled.
     */
    private void cancelNotification() {
        Cursor cr = getContentResolver().query(
                ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId),
                new String[]{"track_notif_id"}, null, null, null);

        if (cr.moveToFirst()) {
            int notifyId = cr.getInt(0);
            if (notifyId > 0) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notifyId);
            }
        }
        cr.close();
    }

    /**
     * Callback from TransitionPickerTask. A null result hides any existing spinner and leaves
     * transitionsLoaded false.
     */
    public void showTransitions(JsonIssueTransitions transitions) {
        this.transitions = transitions;
        if (this.transitions != null) {
            transitionSpinner = (Spinner) findViewById(R.id.issue_track_transitions_spinner);
            ArrayAdapter<JsonTransition> adapter = new ArrayAdapter<JsonTransition>(
                    this, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // One spinner entry per transition, in list order; ArrayAdapter shows each entry
            // through its toString.
            for (JsonTransition trans : this.transitions.transitions) {
                adapter.add(trans);
            }

            transitionSpinner.setAdapter(adapter);
            transitionsLoaded = true;
            transitionSpinner.setVisibility(View.VISIBLE);
        } else if (transitionSpinner != null) {
            transitionSpinner.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Ends tracking with a possible transition; the argument decides whether the tracking columns
     * are reset.
     */
    final void finishTracking(boolean bSavedOrDiscard) {
        finishTrack(bSavedOrDiscard, false);
    }

    /**
     * With bSavedOrDiscard set, the notification is cancelled and track_time, track_notif_id and
     * track_paused_time are reset to 0. Unless discard is set, a transition chosen in the spinner
     * is applied. The activity finishes in every case.
     */
    private void finishTrack(boolean bSavedOrDiscard, boolean discard) {
        JiraLog.debug("FINISHING....");

        if (bSavedOrDiscard) {
            cancelNotification();
            ContentValues cv = new ContentValues();
            cv.put("track_time", 0);
            cv.put("track_notif_id", 0);
            cv.put("track_paused_time", 0);
            getContentResolver().update(
                    ContentUris.withAppendedId(IssueTable.CONTENT_URI, issueId), cv, null, null);
        }

        if (!discard) {
            CheckBox cb = (CheckBox) findViewById(R.id.track_issue_transition);
            // transitionsLoaded is checked before the spinner is used, and it is true only after
            // showTransitions assigned the spinner.
            if (cb != null && cb.isChecked() && transitionsLoaded && (transitionSpinner.getCount() > 0)) {
                JsonTransition selTranstion = (JsonTransition) transitionSpinner.getSelectedItem();
                AppUtils.transitionIssue(this, accountId, projectId, issueId, selTranstion);
            }
        }
        finish();
    }

    /**
     * Checking Discard disables every other option, including Pause and Resume; unchecking enables
     * them again.
     */
    public void discardClicked(View cb) {
        boolean enable = !((CheckBox) cb).isChecked();
        findViewById(R.id.track_issue_assign_to_self).setEnabled(enable);
        findViewById(R.id.track_issue_log_work).setEnabled(enable);
        findViewById(R.id.track_issue_pause).setEnabled(enable);
        findViewById(R.id.track_issue_log_work_duration).setEnabled(enable);
        findViewById(R.id.track_issue_log_work_comment).setEnabled(enable);
        findViewById(R.id.track_issue_transition).setEnabled(enable);
        findViewById(R.id.issue_track_transitions_spinner).setEnabled(enable);
        findViewById(R.id.track_issue_resume).setEnabled(enable);
    }

    /**
     * Resume disables the logging options and Discard but not Pause, which the idle layout hides
     * anyway.
     */
    public void resumeClicked(View cb) {
        boolean enable = !((CheckBox) cb).isChecked();
        findViewById(R.id.track_issue_assign_to_self).setEnabled(enable);
        findViewById(R.id.track_issue_log_work).setEnabled(enable);
        findViewById(R.id.track_issue_log_work_duration).setEnabled(enable);
        findViewById(R.id.track_issue_log_work_comment).setEnabled(enable);
        findViewById(R.id.track_issue_transition).setEnabled(enable);
        findViewById(R.id.issue_track_transitions_spinner).setEnabled(enable);
        findViewById(R.id.track_issue_discard).setEnabled(enable);
    }

    /**
     * Pause disables the same views as Resume, including Discard, but not Resume, which the active
     * layout hides.
     */
    public void pauseClicked(View cb) {
        boolean enable = !((CheckBox) cb).isChecked();
        findViewById(R.id.track_issue_assign_to_self).setEnabled(enable);
        findViewById(R.id.track_issue_log_work).setEnabled(enable);
        findViewById(R.id.track_issue_log_work_duration).setEnabled(enable);
        findViewById(R.id.track_issue_log_work_comment).setEnabled(enable);
        findViewById(R.id.track_issue_transition).setEnabled(enable);
        findViewById(R.id.issue_track_transitions_spinner).setEnabled(enable);
        findViewById(R.id.track_issue_discard).setEnabled(enable);
    }

    /**
     * Submits just the one local row that save inserted; WorklogSubmitTask reports back through
     * onItemAction.
     */
    final void submitWorklog() {
        Set<Long> logs = new HashSet<Long>();
        logs.add(worklogId);
        new WorklogSubmitTask(this, false, logs, 1).execute(issueId);
    }

    /**
     * Finished tasks call this with their class name. Only position 0 acts, and other positions
     * leave the screen open.
     */
    @Override
    public void onItemAction(String taskName, int position) {
        if (position == 0) {
            if (taskName.equals(AssignIssueTask.class.getName())) {
                // Recording happens only after assignment, matching the path in save that skips
                // assigning.
                AppUtils.recordTrackedTime(this, issueId, savedPausedTime);
                finishTracking(false);
            }
            if (taskName.equals(WorklogSubmitTask.class.getName())) {
                // A submitted worklog ends tracking and resets the columns.
                finishTracking(true);
            }
        }
    }
}
