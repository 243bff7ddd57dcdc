/*
 * A multi-select list of the seven weekdays, ordered to start on the locale's first day of the
 * week and stored under the pk_sync_dont_bother key. Entry values are Calendar day numbers as
 * strings, 1 for Sunday through 7 for Saturday. The summary lists the selected day names in
 * display order and is rebuilt when the stored value is loaded and on every change.
 */
package eu.torveren.client4jira.widget;

import android.content.Context;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.util.AttributeSet;

import eu.torveren.client4jira.R;
import eu.torveren.client4jira.lib.CommentJoiner;
import eu.torveren.client4jira.lib.JiraLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;

public class DaysPreference extends MultiSelectListPreference implements Preference.OnPreferenceChangeListener {

    /**
     * Parallel arrays: index i holds the name and the value of the same day.
     */
    final String[] daysNames = new String[7];
    final String[] daysValues = new String[7];
    public DaysPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DaysPreference(Context context) {
        super(context);
        init(context);
    }

    private void init(Context ctx) {
        setTitle(R.string.pt_sync_dont_bother);
        setKey(ctx.getString(R.string.pk_sync_dont_bother));
        populateDays();
        setOnPreferenceChangeListener(this);
    }

    private void populateDays() {
        // Used only to reach the locale's DateFormatSymbols; the pattern itself does not matter
        // here.
        SimpleDateFormat port = new SimpleDateFormat("d");
        Calendar c = Calendar.getInstance();
        int first = c.getFirstDayOfWeek();
        // Has eight slots; index 0 is unused and indexes 1 to 7 run from Sunday to Saturday.
        String[] nameNames = port.getDateFormatSymbols().getWeekdays();
        int i=1;
        // With Monday (2) first, this loop fills days 2 to 7 and the next adds 1, putting Sunday
        // last; with Sunday first, the second loop does not run.
        for (int n = first;n < 8;n++) {
            daysNames[i - 1] = nameNames[n];
            daysValues[i - 1] = String.valueOf(n);
            i++;
        }
        for (int n = 1;n < first;n++) {
            daysNames[i - 1] = nameNames[n];
            daysValues[i - 1] = String.valueOf(n);
            i++;
        }

        setEntries(daysNames);
        setEntryValues(daysValues);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        updateSummary(newValue);
        // Returning true lets the new selection be saved.
        return true;
    }

    private void updateSummary(Object newValue) {
        CommentJoiner join = new CommentJoiner();
        HashSet<String> stringSet = (HashSet<String>) newValue;
        int i = 0;
        // Walks the days in display order and keeps the names whose value is in the selected set,
        // so the summary follows the list order rather than the set's order.
        for (String day : daysNames) {
            if (stringSet.contains(daysValues[i])) {
                join.add(day);
            }
            i++;
        }
        setSummary(join.toString());

    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        JiraLog.debug("DEFAULT Value: ", defaultValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        if (daysNames == null) {
            populateDays();
        }
        // Called after super has restored or defaulted the value, so getValues holds the selection
        // to summarise.
        updateSummary(getValues());
    }
}
