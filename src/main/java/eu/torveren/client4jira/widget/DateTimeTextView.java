/*
 * A single-line text view that holds a date, optionally with a time, as a Calendar and shows it in
 * the device's date and time formats. Taps go to a DateTimeClickListener built with this view;
 * onDateTimeSet builds a Calendar from the picked fields and passes it to setValue, which stores a
 * copy and rewrites the text. A long press asks whether to clear the value, and the yes button is
 * handled by a ClearDateTimeListener given this view. showTime only affects text produced by later
 * setValue calls.
 */
package eu.torveren.client4jira.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.JiraLog;

import java.util.Calendar;

/**
 * Custom TextView for date/Time picking.
 */
public class DateTimeTextView extends TextView implements View.OnLongClickListener, OnDateTimeSetListener {

    private final java.text.DateFormat dateFormat;
    private final java.text.DateFormat timeFormat;
    /**
     * Current value; null means no value, shown as empty text so the hint appears.
     */
    Calendar calendar;
    /**
     * When true, the time is appended after the date, separated by a space.
     */
    boolean showTime = false;

    private boolean pendingHint = false;

    public DateTimeTextView(Activity context) {
        super(context);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        init(context);
    }

    public void setTime(boolean showTime) {
        this.showTime = showTime;
    }

    public DateTimeTextView(Context context, AttributeSet attributes) {
        super(context, attributes);
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // The first attribute of the DateTimeTextView styleable, at index 0, sets showTime,
        // defaulting to false.
        TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.DateTimeTextView);
        setTime(a.getBoolean(0, false));

        init(context);
    }

    private void init(Context context) {
        setClickable(true);
        setHint(R.string.dt_tap_to_select_value);
        setOnClickListener(new DateTimeClickListener(this, context));
        setLines(1);
        setOnLongClickListener(this);

    }

    public Calendar getValue() {
        return calendar;
    }

    public void setValue(Calendar newValue) {

        // A null Calendar, or one at epoch 0, clears both the stored value and the text.
        if (newValue == null || newValue.getTimeInMillis() == 0) {
            calendar = null;
            setText(null);
        } else {
            // Stores a clone, so later changes to the caller's Calendar do not alter the value
            // held here.
            calendar = (Calendar) newValue.clone();
            String text = dateFormat.format(newValue.getTime());
            if (showTime) {
                text = text + " " + timeFormat.format(newValue.getTime());
            }
            setText(text);
        }
    }

    public void setValue(long valueTimestamp) {
        // Zero or a negative timestamp leaves the current value unchanged rather than clearing it.
        if (valueTimestamp > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(valueTimestamp);
            setValue(calendar);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true)
                .setTitle(R.string.dt_clear_value_title)
                .setMessage(R.string.dt_clear_value_msg)
                .setPositiveButton(android.R.string.yes, new ClearDateTimeListener(this))
                .setNegativeButton(android.R.string.no, null);
        builder.create().show();
        // Returning true consumes the long press.
        return true;
    }

    @Override
    public void onDateTimeSet(int year, int month, int day, int hourOfDay, int minute) {
        JiraLog.debug("Setting date value in view");
        Calendar newCal = Calendar.getInstance();
        // The month is zero-based as in Calendar; seconds are set to 0, but milliseconds keep the
        // value from getInstance.
        newCal.set(year, month, day, hourOfDay, minute, 0);
        setValue(newCal);
    }
}
