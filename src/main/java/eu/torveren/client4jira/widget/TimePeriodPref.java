/*
 * Preference that stores a time period as a single string of digits: the amount followed by one
 * digit giving the unit index. The dialog shows an EditText for the amount and a Spinner over the
 * time_period_units array. The summary shows the amount with the matching
 * time_period_units_display entry. Defaults written with a unit letter are rewritten to this form
 * by normalizeUnit. Both the dialog and the summary read the stored string through
 * AppUtils.parsePeriod, which returns the amount at index 0 and the unit index at index 1.
 */
package eu.torveren.client4jira.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.AppUtils;

import java.util.Arrays;
import java.util.List;

public class TimePeriodPref extends DialogPreference {
    private String mValue;
    private TextView valueView;
    private ArrayAdapter unitAdapter;
    private String[] units;
    private String[] unitsDisplay;

    public TimePeriodPref(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimePeriodPref(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context ctx) {
        setPersistent(true);
        setDialogLayoutResource(R.layout.time_period_edit);
        setWidgetLayoutResource(R.layout.pref_value);
        units = ctx.getResources().getStringArray(R.array.time_period_units);
        unitsDisplay = ctx.getResources().getStringArray(R.array.time_period_units_display);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View result = super.onCreateView(parent);
        valueView = (TextView) result.findViewById(R.id.value);
        updateSummary();
        return result;
    }

    @Override
    protected View onCreateDialogView() {
        View result = super.onCreateDialogView();
        // The adapter is built once and reused each time the dialog view is recreated.
        if (unitAdapter == null) {
            List<String> descArr = Arrays.asList(units);
            unitAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, descArr);
        }
        Spinner unitSpinner = (Spinner) result.findViewById(R.id.unit);
        unitSpinner.setAdapter(unitAdapter);
        // The stored value fills both controls, so the dialog always opens on the last saved
        // period.
        int[] selVal = getValueParts();
        EditText valTxt = (EditText) result.findViewById(R.id.value);
        valTxt.getEditableText().clear();
        valTxt.getEditableText().append(String.valueOf(selVal[0]));
        unitSpinner.setSelection(selVal[1]);
        return result;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Dialog boxView = getDialog();
            Spinner spinner = (Spinner) boxView.findViewById(R.id.unit);
            EditText valTxt = (EditText) boxView.findViewById(R.id.value);
            // The stored form is the trimmed text with the spinner position appended. For example,
            // 5 with position 2 becomes "52". This works only while the units array has at most
            // ten entries, so that the index stays one digit.
            persistString(valTxt.getText().toString().trim() + spinner.getSelectedItemPosition());
            updateSummary();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // When restoring, the normalized default is only the fallback for a missing stored value.
        // Otherwise the default replaces and is written over any stored value.
        String initVal = normalizeUnit((String) defaultValue);
        if (restore) {
            mValue = getPersistedString(initVal);
        } else {
            mValue = initVal;
            persistString(mValue);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    // Replaces the trailing unit letter (h, d, w, other) with the unit's index
    private String normalizeUnit(String val) {
        String result;
        if (val == null) {
            result = null;
        } else {
            // Drops the last character, which the switch then maps to a digit. For example, "2d"
            // becomes "22" and "8x" becomes "80". An empty string throws
            // StringIndexOutOfBoundsException here.
            String normalVal = val.substring(0, val.length() - 1);
            switch (val.charAt(val.length() - 1)) {
                case 'h':
                    result = normalVal + "1";
                    break;
                case 'd':
                    result = normalVal + "2";
                    break;
                case 'w':
                    result = normalVal + "3";
                    break;
                default:
                    result = normalVal + "0";
            }
        }
        return result;
    }

    public void updateSummary() {
        if (valueView != null) {
            valueView.setText(formatSummary());
        }
    }

    private String formatSummary() {
        int[] valueParts = getValueParts();
        return String.valueOf(valueParts[0]) + " " + unitsDisplay[valueParts[1]];
    }

    /**
     * Reads the stored string, with mValue as the fallback when nothing is stored yet.
     */
    private int[] getValueParts() {
        return AppUtils.parsePeriod(getPersistedString(mValue));
    }
}
