/*
 * Builds an AlertDialog holding a DatePicker and a TimePicker from the arguments "value" (epoch
 * milliseconds) and "time" (whether to show the time). On OK it reports the picked year,
 * zero-based month, day, hour and minute to the listener set through setListener. The listener is
 * a plain field and is not part of the arguments. Calendar fields follow java.util.Calendar, so
 * January is month 0.
 */
package eu.torveren.client4jira.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.JiraLog;

import java.util.Calendar;

public class DateTimeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    Calendar calendar = null;
    OnDateTimeSetListener listener;

    DatePicker datePicker;
    TimePicker timePicker;

    public void setListener(OnDateTimeSetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        long timeVal = getArguments().getLong("value");
        calendar = Calendar.getInstance();
        // Any value of 0 or less, including the 0 sent for an empty field, leaves the calendar at
        // the current date and time.
        if (timeVal > 0) {
            calendar.setTimeInMillis(timeVal);
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The themed context of the support action bar styles the dialog, so the hosting activity
        // must be an ActionBarActivity with an action bar.
        AlertDialog.Builder dlg = new AlertDialog.Builder(((ActionBarActivity) getActivity()).
                getSupportActionBar().getThemedContext());
        dlg.setNegativeButton(android.R.string.cancel, null);
        // Only OK is routed to onClick; Cancel has a null listener and just dismisses.
        dlg.setPositiveButton(android.R.string.ok, this);
        View content = getActivity().getLayoutInflater().inflate(R.layout.dlg_datetime, null);
        datePicker = (DatePicker) content.findViewById(R.id.datePicker1);
        datePicker.updateDate(year, month, day);
        timePicker = (TimePicker) content.findViewById(R.id.timePicker1);

        boolean showTime = getArguments().getBoolean("time");

        if (showTime) {
            timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getActivity()));
            timePicker.setCurrentHour(hour);
            timePicker.setCurrentMinute(minute);
        } else {
            // In date-only mode the hidden picker is zeroed, so onClick reports 0:00 as the time.
            timePicker.setCurrentHour(0);
            timePicker.setCurrentMinute(0);
            timePicker.setVisibility(View.GONE);
        }
        dlg.setView(content);

        dlg.setTitle(showTime ? R.string.dlg_ttl_date_time : R.string.dlg_ttl_date);
        return dlg.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        if (listener != null) {
            listener.onDateTimeSet(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    timePicker.getCurrentHour(), timePicker.getCurrentMinute());
        }
        JiraLog.debug("On Click");
    }
}
