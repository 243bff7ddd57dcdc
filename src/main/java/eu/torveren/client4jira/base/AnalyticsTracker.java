package eu.torveren.client4jira.base;

import android.app.Activity;
import android.content.Context;

/**
 * Interface for analytics SDKs.
 */
public interface AnalyticsTracker {

    /**
      * Initializes an analytics session for the given activity.
      *
      * @param activity the analytics session is bound to this activity
      */
    void startSession(Activity activity);

    /**
     * Per-activity cleanup.
     *
     * @param activity the activity to detach
     */
    void stopSession(Activity activity);

    /**
     * Transmits accumulated data.
     *
     * @param who may access to global application data
     */
    void flushEvents(Context who);

    /**
     * Sends an event.
     *
     * @param who may access global application data
     * @param category the category tag associated to the observed "event"
     * @param action a noun identifying the action taken
     * @param label an optional element for the event
     */
    void trackEvent(Context who, String category, String action, String label);

    /**
     * Sends an event along with an additional numerical measurement.
     *
     * @param who may access global application data
     * @param category the category tag associated to the observed "event"
     * @param action a noun identifying the action taken
     * @param label an optional element for the event
     * @param value the numerical measurement
     * @see #trackEvent(android.content.Context, String, String, String)
     */
    void trackEventValue(Context who, String category, String action, String label, long value);

}
