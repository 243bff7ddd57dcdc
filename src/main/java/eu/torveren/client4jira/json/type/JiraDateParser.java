package eu.torveren.client4jira.json.type;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class JiraDateParser implements JsonDeserializer<JiraDate> {

    /**
     * Date-only pattern, parsed in the default time zone, so "2014-03-05" becomes local midnight
     * of that day. Shared by every client and not thread-safe, so each parse holds its lock.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Per-instance calendar reused across calls; one parser instance must not be used from several
     * threads at once.
     */
    private final GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();

    @Override
    public JiraDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Any failure, including a non-string element, is logged and yields null instead of
        // failing the enclosing object.
        try {
            synchronized (dateFormat) {
                cal.setTime(dateFormat.parse(json.getAsString()));
            }
            JiraDate date = new JiraDate();
            date.setTime(cal.getTimeInMillis());
            return date;
        } catch (ParseException pe) {
            Log.e("JIRAC", "Error parsing date", pe);
        } catch (Exception e) {
            Log.e("JIRAC", "Error parsing date", e);
        }
        return null;
    }
}
