package eu.torveren.client4jira.json.type;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class JiraCalendarParser implements JsonDeserializer<JiraCalendar> {

    /**
     * The ZZZZ pattern parses an RFC 822 offset such as +0200. The instance is shared and
     * SimpleDateFormat is not thread-safe, so each parse holds its lock (a background sync parses
     * on several threads at once).
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZ");

    @Override
    public JiraCalendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Any failure, including a non-string element, is logged and yields null rather than
        // aborting the whole deserialization.
        try {
            JiraCalendar date = new JiraCalendar();
            synchronized (dateFormat) {
                date.setTime(dateFormat.parse(json.getAsString()));
            }
            return date;
        } catch (ParseException pe) {
            Log.e("JIRAC", "Error parsing date", pe);
        } catch (Exception e) {
            Log.e("JIRAC", "Error parsing date", e);
        }
        return null;
    }
}
