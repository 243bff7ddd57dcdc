/*
 * Fills an Android ContentValues through chained calls for an IssueSyncer, leaving out any key
 * whose value is null; calendars and dates are stored as epoch milliseconds.
 */
package eu.torveren.client4jira.lib;

import android.content.ContentValues;

import java.util.Calendar;
import java.util.Date;

class ContentValuesBuilder {
    final ContentValues values;
    final IssueSyncer owner;

    ContentValuesBuilder(IssueSyncer owner) {
        this.owner = owner;
        this.values = new ContentValues();
    }

    /**
     * Returns this so calls can be chained; a null value leaves any earlier entry under the key as
     * it was instead of clearing it.
     */
    public ContentValuesBuilder putString(String key, String value){
        if (value != null) values.put(key, value);
        return this;
    }

    public ContentValuesBuilder putLong(String key, Long value){
        if (value != null) values.put(key, value);
        return this;
    }

    public ContentValuesBuilder putBoolean(String key, Boolean value){
        if (value != null) values.put(key, value);
        return this;
    }

    public ContentValuesBuilder putCalendar(String key, Calendar date){
        if (date != null) this.values.put(key, date.getTimeInMillis());
        return this;
    }

    public ContentValuesBuilder putDate(String key, Date date){
        if (date != null) this.values.put(key, date.getTime());
        return this;
    }
}
