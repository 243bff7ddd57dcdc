/*
 * Preference that stores a time of day as "hour:minute" with 24-hour numbers and no zero padding,
 * such as "9:5". The dialog is a TimePicker that follows the device 12/24-hour setting. The
 * summary widget shows the stored time in the locale time format. The hour and minute fields carry
 * the value between onSetInitialValue, onBindDialogView and onDialogClosed.
 */
package eu.torveren.client4jira.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import eu.torveren.client4jira.R;

import java.text.DateFormat;
import java.util.Calendar;

public class TimePreference extends DialogPreference {
	private int hour = 0;
	private int minute = 0;

	private TimePicker picker = null;
    private TextView valueView;
    private DateFormat timeFormat;


	/**
	 * Parses the text before the first colon. A non-numeric part throws NumberFormatException, and
	 * getMinute throws ArrayIndexOutOfBoundsException when there is no colon.
	 */
	public static int getHour(String time) {
		String[] pieces = time.split(":");

		return(Integer.parseInt(pieces[0]));
	}

	public static int getMinute(String time) {
		String[] pieces = time.split(":");

		return(Integer.parseInt(pieces[1]));
	}

	public TimePreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
        init(ctxt);
	}

    public TimePreference(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

	public TimePreference(Context ctxt) {
		this(ctxt, null);
        init(ctxt);
	}

    private void init(Context ctx) {
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setWidgetLayoutResource(R.layout.pref_value);
        timeFormat = android.text.format.DateFormat.getTimeFormat(ctx);
    }

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());

        picker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(getContext()));

		return(picker);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);

		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			hour = picker.getCurrentHour();
			minute = picker.getCurrentMinute();

			// No padding is applied, so 7:05 is stored as "7:5", which getHour and getMinute still
			// parse.
			String time = String.valueOf(hour) + ":" + String.valueOf(minute);
			// A change listener that returns false blocks both saving and the summary update.
			if (callChangeListener(time)) {
				persistString(time);
                updateSummary();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return(a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj) {
		String time;

		// With no declared default, a missing stored value falls back to "00:00". When not
		// restoring, the default object must be non-null.
		if (restoreValue) {
            if (defaultValueObj == null) {
                time = getPersistedString("00:00");
            } else {
                time = getPersistedString(defaultValueObj.toString());
            }
		} else {
            time = defaultValueObj.toString();
		}

		hour = getHour(time);
		minute = getMinute(time);

        // Writes the resolved time back even when restoring, so a default used as fallback becomes
        // stored.
        persistString(time);
	}

    @Override
    protected View onCreateView(ViewGroup parent) {
        View result = super.onCreateView(parent);
        TextView titleView = (TextView) result.findViewById(android.R.id.title);
        valueView = (TextView) result.findViewById(R.id.value);
        updateSummary();
        return result;
    }

    /**
     * Builds today's date with the stored hour and minute only to format them. valueView is set in
     * onCreateView, so this needs that view to exist.
     */
    private void updateSummary() {
        String time = getPersistedString("00:00");

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, getHour(time));
        cal.set(Calendar.MINUTE, getMinute(time));

        valueView.setText(timeFormat.format(cal.getTime()));
    }
}
